/*
 * Turns HTML text into a Spanned in which each underlined or URL part carries one factory's span
 * and each remaining stretch carries another's. asClickableLinkText uses this to make links and
 * plain text clickable with separate actions. asLinkText first finds the link ranges, then walks
 * the text with getNextSpan and covers every gap before, between and after them with a text span.
 */
package de.brilaro.cewe.applib.core.utils;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

public class UtilSpanned {


    /**
     * Stores begin and end in the first two slots; a null array makes it a no-op, so callers can
     * ignore the range.
     */
    private static void setArray(int []array, int begin, int end){
        if(array != null){
            array[0] = begin;
            array[1] = end;
        }
    }

    /**
     * Considers only spans ending after pos. It returns the one covering pos with the farthest end
     * or, if none covers pos, the earliest starting one, with ties going to the longer span. Spans
     * no longer attached (negative start or end) are skipped, and the chosen range goes into
     * result.
     */
    private static Object getNextSpan( Spannable span, int pos, Object[] spans ,int[] result){
        int matchEnd = -1;
        Object matchSpan = null;
        int begin = Integer.MAX_VALUE;
        int end = -1;
        for( Object span1 : spans){
            int spanStart = span.getSpanStart(span1);
            if(spanStart < 0)continue;
            int spanEnd = span.getSpanEnd(span1);
            if( spanEnd < 0 )continue;
            if(spanEnd <= pos)continue;
            if(spanStart<=pos){
                // a span covering pos wins, the longest one
                if(spanEnd > matchEnd){
                    matchEnd = spanEnd;
                    matchSpan = span1;
                    begin = spanStart;
                    setArray(result,spanStart,spanEnd);
                }
            }else if(matchEnd < 0){
                // otherwise the earliest following span
                if(spanStart < begin || (spanStart == begin && end < spanEnd)){
                    matchSpan = span1;
                    begin = spanStart;
                    end = spanEnd;
                    setArray(result,spanStart,spanEnd);
                }
            }
        }
        return matchSpan;
    }

    /**
     * Returns the first span in array order with start <= pos < end and writes its range to
     * result, or null if none matches.
     */
    private static Object getSpanAt( Spannable span, int pos, Object[] spans ,int[] result){
        for( Object span1 : spans){
            int spanStart = span.getSpanStart(span1);
            if(spanStart < 0)continue;
            if(spanStart > pos) continue;
            int spanEnd = span.getSpanEnd(span1);
            if( spanEnd < 0 )continue;
            if(spanEnd > pos){
                setArray(result,spanStart,spanEnd);
                return span1;
            }
        }
        return null;
    }


    public interface SpanFactory {
        Object createSpan();
    }



    public static Spanned asLinkText( CharSequence org, SpanFactory linkFactory, SpanFactory textFactory){

        // The parsed result must be Spannable for the setSpan calls below.
        Spannable span = (Spannable) WDYHtml.fromHtml(org.toString(), 63, null, new CustomTagHandler());
        Object[] spans = span.getSpans(0,span.length(), UnderlineSpan.class);
        // Underline spans take precedence; URL spans mark the links only when the text has no
        // underline.
        if(spans.length == 0){
            spans = span.getSpans(0,span.length(), URLSpan.class);
        }
        for ( Object span1 : spans){
            int spanStart = span.getSpanStart(span1);
            int spanEnd = span.getSpanEnd(span1);
            if(linkFactory != null){
                Object linkSpan = linkFactory.createSpan();
                span.setSpan(linkSpan,spanStart,spanEnd,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        int[] array = new int[2];
        int pos = 0;
        int lastSpanEnd = 0;
        // Example: "ab<u>cd</u>ef" parses to "abcdef" with a link at 2..4. At pos 0 the next span
        // starts at 2, so a text span covers 0..2 and pos jumps to 4. There no span ends later, so
        // a final text span covers 4..6. With no link spans the whole text gets one text span;
        // empty text gets none.
        while(pos < span.length()){
            Object next =  getNextSpan(span,pos,spans, array);
            if(next != null){
                int matchBegin = array[0];
                int matchEnd = array[1];
                // A link already covering pos needs no text span in front of it, as when the text
                // begins with a link.
                if(matchBegin <= pos){
                    pos = matchEnd;
                    lastSpanEnd = matchEnd;
                }else{
                    if(textFactory != null){
                        span.setSpan(textFactory.createSpan(),lastSpanEnd,matchBegin,256);
                    }
                    lastSpanEnd = matchEnd;
                    pos = lastSpanEnd;
                }
            }else{
                if(textFactory != null){
                    span.setSpan(textFactory.createSpan(),lastSpanEnd,span.length(),256);
                }
                break;
            }
        }
        return span;
    }

    public static Spanned asClickableLinkText( CharSequence org, Runnable linkClick, Runnable textClick){
        return asLinkText(org,()->new InternalLinkSpan(linkClick),()->new InternalTextSpan(textClick));
    }

    /**
     * The empty updateDrawState keeps plain text in its normal paint while still clickable;
     * InternalLinkSpan keeps ClickableSpan's underlined link styling.
     */
    static class InternalTextSpan extends ClickableSpan {

        Runnable mOnClick;

        public InternalTextSpan( Runnable onClick){
            mOnClick = onClick;
        }
        @Override
        public void onClick(View widget) {
            if(mOnClick != null){
                mOnClick.run();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    static class InternalLinkSpan extends ClickableSpan {

        Runnable mOnClick;

        public InternalLinkSpan( Runnable onClick){
            mOnClick = onClick;
        }
        @Override
        public void onClick(View widget) {
            if(mOnClick != null){
                mOnClick.run();
            }
        }
    }


}
