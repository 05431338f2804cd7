/*
 * Reads a token from a content provider and accepts it only when it starts with a fixed prefix. An
 * accepted token is parsed into a CREF, which is cached for later calls.
 */
package de.brilaro.cewe.applib.core.modules.cref;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brilaro.cewe.xtci.CREF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CREF_Telekom implements CREFProvider {

    private CREF mCREF;
    private Context mContext;

    public CREF_Telekom(Context context) {
        mContext = context;
    }

    @Override
    public CREF getCREF() throws Exception {

        // A parsed CREF is returned without querying again. Rejected or absent tokens are not
        // cached, so those calls query the provider each time.
        if (mCREF != null)
            return mCREF;

        final String contentUri = "content://de.telekom.tsc.tokenprovider/token";
        final Uri uri = Uri.parse(contentUri);
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            Logger logger = LoggerFactory.getLogger(CREF_Telekom.class);
            logger.info("Cursor is null: "+(cursor == null));
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("token"));
                logger.info("Cursor: "+value);

                // A token without the prefix gives null rather than an error.
                if (!value.startsWith("fix_coop_preinst_telekom"))
                    return null;

                mCREF = CREF.fromString(value);
                return mCREF;
            }
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            if (cursor != null)
                cursor.close();
        }

        return null;
    }
}
