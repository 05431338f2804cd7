package de.brilaro.cewe.applib_book.assistent.config;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib_book.utils.UtilPhotobook;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.core.concurrent.ThreadUtils;

/**
 * Activity for handling the UI for the photobook-config overview.
 * It uses PhotobookConfigOverview internally.
 */
public class PhotobookConfigActivity extends AppCompatActivity {

    private AppCompatTextView mTextView;

    private Thread mThread;

    private PhotobookConfigOverview mContent;

    private String mProjectId;

    private String mDirectOpen;
    private int mNewArticleId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Result 1 stands unless the confirm listener replaces it with 0 and the "selected" extra.
        setResult(1);
        mContent = new PhotobookConfigOverview(this);
        mContent.setConfirmListener(optionIndex -> {
            // finish() does not return, so index 0 also gets result 0 with the extra below.
            if (optionIndex == 0) {
                finish();
            }
            Intent resultIntent = new Intent();
            resultIntent.putExtra("selected", optionIndex);
            setResult(0, resultIntent);
            finish();
        });

        mProjectId = getIntent().getStringExtra("projectid");
        mDirectOpen = getIntent().getStringExtra("directopen");

        if (mProjectId != null) {
            // If the id of a project has been set we read out the necessary data from the project with the id
            mThread = ThreadUtils.switchThreadIgnoreInterrupt(mThread, () -> {
                    CWProjectBook project = (CWProjectBook) AbsApplicationCewe.getOrLoadWorkingProject(this, mProjectId);
                    mContent.setProject(project);
                    mContent.setPages(UtilPhotobook.getPhotobookPageCount(project.getModel().get()));

                    if (savedInstanceState == null) {
                        // While mNewArticleId is 0, the project's first article id is used. The
                        // second argument is true only when no option is opened directly.
                        mContent.setArticleId(mNewArticleId == 0 ? project.getArticleIds().get(0) : mNewArticleId, mDirectOpen == null);
                    }
            });
        } else {
            // Only the data given with the intent are used
            mContent.setPages(getIntent().getIntExtra("pages", 0));
            if (savedInstanceState == null) {
                // Missing extras give 0 pages and article id 0.
                mContent.setArticleId(getIntent().getIntExtra("articleid", 0), mDirectOpen == null);
            }
        }
        // On recreation the saved content state is applied. Otherwise a "directopen" value opens
        // that selection at once.
        if (savedInstanceState != null) {
            mContent.onRestoreInstanceState(savedInstanceState.getParcelable("contentstate"));
        } else if (mDirectOpen != null) {
            // The definition of a {@link DataType} defines which option shall be shown by default
            mContent.openSelection(mDirectOpen);
            // With a direct selection, the overview is never set as the content view.
            return;
        }

        setContentView(mContent);
    }

    /**
     * Start the activity to change the page-size of the book with pageCount pages.
     *
     * @param context     Context of the caller.
     * @param articleId   Current article-ID
     * @param pageCount   Number of book-pages
     * @param requestCode Request code
     */
    public static void startActivity(Context context, int articleId, int pageCount, int requestCode) {
        ((Activity) ((ContextWrapper) context).getBaseContext()).startActivityForResult(getStartIntent(context, articleId, pageCount), requestCode);
    }

    /**
     * Get the start-intent to change the page-count of the book with pageCount pages.
     *
     * @param context   Context of the caller.
     * @param articleId Current article-ID
     * @param pageCount Number of book-pages
     * @return Intent to change the article-ID of the book
     */
    public static Intent getStartIntent(Context context, int articleId, int pageCount) {
        Intent intent = new Intent(context, PhotobookConfigActivity.class);
        intent.putExtra("articleid", articleId);
        intent.putExtra("pages", pageCount);
        return intent;
    }

    /**
     * Start the activity with the book of the given projectId.
     *
     * @param activity    Current activity.
     * @param projectId   Project ID of the book
     * @param requestCode Request code
     */
    public static void startActivity(Activity activity, String projectId, int requestCode) {
        activity.startActivityForResult(getStartIntent(activity, projectId), requestCode);
    }

    /**
     * Get the start-intent for the book with the given projectId.
     *
     * @param context   Context of the caller.
     * @param projectId Project ID of the book
     * @return Intent for book with id projectId.
     */
    public static Intent getStartIntent(Context context, String projectId) {
        Intent intent = new Intent(context, PhotobookConfigActivity.class);
        intent.putExtra("projectid", projectId);
        return intent;
    }

    /**
     * Get the start-intent for the book with the given projectId. The types defines which option of the book shall be changed by default.
     *
     * @param context   Context of the caller.
     * @param projectId Project ID of the book
     * @param type      Determines which option will be opened as default.
     * @return Intent for book with id projectId.
     */
    public static Intent getStartIntent(Context context, String projectId, PhotobookConfigOverview.DataType type) {
        Intent i = getStartIntent(context, projectId);
        // Stored by enum name. onCreate passes the string to openSelection.
        i.putExtra("directopen", type.name());
        return i;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putParcelable("contentstate", mContent.onSaveInstanceState());
    }

}
