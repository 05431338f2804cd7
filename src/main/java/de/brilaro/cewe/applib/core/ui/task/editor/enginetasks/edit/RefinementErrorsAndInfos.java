/*
 * Maps refinement problems to prime numeric codes and turns a combined id, the product of those
 * primes, back into localized texts. getErrors factors usedById into known codes, getText joins
 * each code's error or adjustment string with newlines, and containsOnlyThisErrorCodes uses
 * divisibility to detect unlisted codes in the product. A resource id of 0 means no text and
 * yields the fixed fallback string.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RefinementErrorsAndInfos {
    /**
     * Each code is a distinct prime, so problems combine by multiplication, e.g. TextSizeTooSmall
     * with FontNotOnWhitelist gives 5 * 7 = 35.
     */
    public static enum ErrorCode {

        WrongAreaType(2, R.string.refinement_error_wrong_area_type, 0),
        NotOnCover(3, R.string.refinement_error_not_on_cover, 0),
        TextSizeTooSmall(5, R.string.refinement_error_text_size, R.string.refinement_adjust_text_size),
        FontNotOnWhitelist(7, R.string.refinement_error_font_not_supported, R.string.refinement_adjust_font),
        DragNDropHint(13, R.string.refinement_dnd_hint, 0),
        TextContainsEmoji(17, R.string.refinement_emoji_not_supported, R.string.refinement_emoji_not_supported);

        private final int mCode;
        private final int mInfo;
        /**
         * 0 means no adjustment text, as for WrongAreaType, NotOnCover and DragNDropHint, whose
         * adjustment string is therefore the fallback.
         */
        private final int mAdjustmentInfo;

        private ErrorCode(int code, int infoRes, int adjustmentInfoRes) {
            mCode = code;
            mInfo = infoRes;
            mAdjustmentInfo = adjustmentInfoRes;
        }

        /**
         * Returns the error code with the given numeric code.
         *
         * @param code: error code
         * @return the matching error code or null if none could be found
         */
        public static ErrorCode getByCode(int code) {
            for (ErrorCode e : ErrorCode.values()) {
                if (e.mCode == code) {
                    return e;
                }
            }
            return null;
        }

        /**
         * @param validCodes the valid codes to filter
         * @param usedById   the current used by to check if any of the given valid codes are contained in it
         * @return True if no other ErrorCodes then given are contained
         */
        public static boolean containsOnlyThisErrorCodes(int usedById, ErrorCode... validCodes) {
            if (validCodes == null) {
                return true;
            }
            List<ErrorCode> vc = new ArrayList<>(Arrays.asList(validCodes));
            for (ErrorCode c : ErrorCode.values()) {
                // Any unlisted code dividing usedById fails the check: 10 with only
                // TextSizeTooSmall listed returns false since 10 % 2 == 0 matches WrongAreaType,
                // and 0 is divisible by every code, so it passes only if all codes are listed.
                if (!vc.contains(c) && usedById % c.getCode() == 0) {
                    return false;
                }
            }
            return true;
        }

        public int getCode() {
            return mCode;
        }

        public String getErrorInfoString(Context c) {
            if (mInfo != 0) {
                return c.getResources().getString(mInfo);
            }
            return "Unknown Error";
        }

        public String getAdjustmentInfoString(Context c) {
            if (mAdjustmentInfo != 0) {
                return c.getResources().getString(mAdjustmentInfo);
            }
            return "Unknown Error";
        }
    }

    public static int getCode(ErrorCode err) {
        return err.getCode();
    }

    public static String getErrorText(Context context, ErrorCode err) {
        // Reads mInfo directly, without the 0 check that getErrorInfoString applies.
        return context.getResources().getString(err.mInfo);
    }


    private static String getText(Context context, int usedById, boolean forError) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        // Entries arrive in ascending code order; an id with no known factor gives an empty
        // string.
        for (ErrorCode e : getErrors(usedById)) {
            // only the first entry must not contain \n
            if (first) {
                first = false;
            } else {
                sb.append("\n");
            }
            if (forError) {
                sb.append(e.getErrorInfoString(context));
            } else {
                sb.append(e.getAdjustmentInfoString(context));
            }
        }
        return sb.toString();
    }

    public static String getErrorText(Context context, int usedById) {
        return getText(context, usedById, true);
    }

    public static String getAdjustmentText(Context context, int usedById) {
        return getText(context, usedById, false);
    }

    private static List<ErrorCode> getErrors(int usedById) {
        List<ErrorCode> errs = new ArrayList<>();
        int tmp = usedById;
        // Trial division up to usedById: tmp is divided once per matching i, so 12 gives
        // WrongAreaType (tmp 6), then NotOnCover (tmp 2), and a repeated factor is reported once.
        // Values below 2, including 0 and negatives, skip the loop and give an empty list.
        for (int i = 2; i <= usedById; ++i) {
            if (tmp % i == 0) {
                // Composite divisors such as 4 (24 leaves tmp 4 after 2 and 3) have no enum entry,
                // so getByCode returns null and nothing is added, though tmp is still divided.
                ErrorCode code = ErrorCode.getByCode(i);
                if (code != null) {
                    errs.add(code);
                }
                tmp = tmp / i;
            }
        }
        return errs;
    }
}
