/*
 * Tracks at most one active campaign, forwarding app checkpoints to it and reporting analytics
 * events when the campaign accepts one. The campaign comes from CampaignProvider by id. Its id and
 * serialized state live in two files in the app files directory; they are read back in the
 * constructor and rewritten after accepted checkpoints. Checkpoint methods only queue a job on one
 * shared background thread and return at once. Each job re-reads the active campaign, calls it,
 * persists, and queues a finished check that clears the campaign and deletes both files. Setters
 * store user properties sent with the campaign-start event.
 */
package de.brilaro.cewe.applib.core.analytics.campaigns;

import android.content.Context;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

public class CampaignTracker implements CampaignCheckpoints {

    /**
     * File names, relative to getFilesDir, for the active campaign's id and for the string
     * returned by its persist().
     */
    private static final String ACTIVE_CAMPAIGN_ID = "ACTIVE_CAMPAIGN_ID";
    private static final String ACTIVE_CAMPAIGN_STATE = "ACTIVE_CAMPAIGN_STATE";
    private CampaignProvider mCampaignProvider;
    private Campaign mActiveCampaign;
    private String mUserProperty_Keyaccount;
    private String mUserProperty_CREF;
    private String mUserProperty_Country;
    /**
     * A plain object used only as a lock, guarding the three user property fields while they are
     * set and while startCampaign swaps the campaign.
     */
    private Object mUserProperties = new Object();

    @Nonnull
    private Context mContext;
    /**
     * Static, so every tracker instance shares one queue. It is created lazily with one thread, so
     * jobs run one at a time in submission order.
     */
    private static ForkedExecutorService forkedExecutorService;

    public CampaignTracker(@Nonnull Context ctx) {
        mContext = ctx.getApplicationContext();
        // Restoring runs synchronously in the constructor, so the file reads happen on the
        // constructing thread.
        restoreCampaign();
    }

    public void setUserProperty_Keyaccount(String userProperty_Keyaccount) {
        synchronized (mUserProperties) {
            mUserProperty_Keyaccount = userProperty_Keyaccount;
        }
    }

    public void setUserProperty_CREF(String userProperty_CREF) {
        synchronized (mUserProperties) {
            mUserProperty_CREF = userProperty_CREF;
        }
    }

    public void setUserProperty_Country(String userProperty_Country) {
        synchronized (mUserProperties) {
            mUserProperty_Country = userProperty_Country;
        }
    }

    /**
     * Returns the file's text, or null when the file is missing or reading fails. Lines are joined
     * without separators, so content written as "a\nb" comes back as "ab".
     */
    private String fromFile(@Nonnull String filename) {

        File ldir = new File(mContext.getFilesDir(), filename);
        if (!ldir.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(ldir);
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            return total.toString();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Error writing file", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                LoggerFactory.getLogger(getClass()).error("Error writing file", e2);
            }
        }
        return null;
    }


    /**
     * A null contents deletes the file, which is how persistCampaign clears state; otherwise the
     * file is overwritten, not appended to. Failures are only logged, so callers cannot tell
     * whether the write succeeded.
     */
    private void toFile(@Nonnull String filename, String contents) {
        File ldir = new File(mContext.getFilesDir(), filename);

        FileWriter f = null;
        Exception suppress = null;
        try {
            if (contents == null) {
                ldir.delete();
            } else {
                f = new FileWriter(ldir, false);
                f.write(contents);
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("Error writing file", e);
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (Exception e2) {
                suppress = e2;
                LoggerFactory.getLogger(getClass()).error("Error writing file", suppress);
            }
        }
    }


    /**
     * Needs the id file first; without it nothing is loaded. The state string may be null,
     * matching the restore contract, and it is applied only if the provider returned a campaign
     * for the id.
     */
    private void restoreCampaign() {
        String id = fromFile(ACTIVE_CAMPAIGN_ID);
        if (id == null) {
            LoggerFactory.getLogger(CampaignTracker.class).info("Unable to restore a campaign.");
            return;
        }
        loadCampaign(id);
        String data = fromFile(ACTIVE_CAMPAIGN_STATE);
        if (mActiveCampaign != null) {
            mActiveCampaign.restore(data);
        }
    }

    /**
     * With no active campaign both files are deleted. Otherwise the id and the current persist()
     * output are written, and a null persist() result deletes the state file.
     */
    private void persistCampaign() {
        if (mActiveCampaign != null) {
            toFile(ACTIVE_CAMPAIGN_ID, mActiveCampaign.campaignId());
            toFile(ACTIVE_CAMPAIGN_STATE, mActiveCampaign.persist());
        } else {
            toFile(ACTIVE_CAMPAIGN_ID, null);
            toFile(ACTIVE_CAMPAIGN_STATE, null);
        }
    }


    private void loadCampaign(@Nonnull String campaignId) {
        // The provider may return null for an unknown id, which leaves no active campaign.
        mActiveCampaign = CampaignProvider.getInstance().getCampaign(campaignId, mContext);
    }


    /**
     * Runs the job on the single tracker thread and restores the interrupt flag if it was interrupted.
     */
    private static void forkIgnoreInterrupt(Forked.Job runnable) {
        if (forkedExecutorService == null) {
            forkedExecutorService = new ForkedExecutorService(1, new ThreadGroup("campaign tracker"));
        }

        // Forked.Job may throw InterruptedException; it is caught and the interrupt flag is set
        // again so the executor thread still sees it.
        forkedExecutorService.execute(() -> {
            try {
                runnable.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    public synchronized void startCampaign(@Nonnull String campaignId) {
        synchronized (mUserProperties) {

            // Clearing and persisting before loading deletes the previous campaign's files, so a
            // failed load leaves nothing to restore. The new campaign is not written here; its
            // files appear with the first accepted checkpoint that persists.
            mActiveCampaign = null;
            persistCampaign();// force clear
            loadCampaign(campaignId);
            if (mActiveCampaign != null) {
                forkIgnoreInterrupt(() -> {
                    // The user properties and mActiveCampaign are read when the job runs on the
                    // tracker thread, not when it is queued.
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignStarted(mActiveCampaign.campaignId(), mUserProperty_Keyaccount, mUserProperty_Country, mUserProperty_CREF);
                });

            }
        }
    }

    public boolean hasActiveCampaign() {
        // Copied to a local so the null check and campaignFinished() act on the same object even
        // if the field is cleared meanwhile.
        Campaign activeCampaign = mActiveCampaign;
        return activeCampaign != null && !activeCampaign.campaignFinished();
    }

    @Override
    public synchronized boolean welcome() {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                // Re-read because the campaign may have been cleared or replaced between queueing
                // and running.
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.welcome()) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignWelcome();
                    checkCampaignFinished();
                }
            });

        }
        return false;
    }


    /**
     * Called from tracker jobs, it queues one more job, so the check runs after any jobs already
     * waiting. Once the campaign reports finished, the event is sent, the field is cleared and
     * both files are deleted.
     */
    private void checkCampaignFinished() {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.campaignFinished()) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignFinished();
                    mActiveCampaign = null;
                    persistCampaign();
                }
            });
        }
    }

    @Override
    public synchronized boolean showProducts(@Nonnull PageType startPageType) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.showProducts(startPageType)) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignShowProduct();
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean openEditor(@Nonnull List<ArticleCategory> category) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.openEditor(category)) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignEditor();
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean intoCart(@Nonnull List<ArticleCategory> category) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.intoCart(category)) {
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignIntoCart();
                    persistCampaign();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean login(boolean successful) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.login(successful)) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignLogin(successful);
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean orderprocess_begin(@Nonnull List<ArticleCategory> num) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.orderprocess_begin(num)) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignOrderBegin();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean orderprocess_done(@Nonnull List<ArticleCategory> num) {
        if (mActiveCampaign != null) {
            forkIgnoreInterrupt(() -> {
                Campaign activeCampaign = mActiveCampaign;
                if (activeCampaign != null && activeCampaign.orderprocess_done(num)) {
                    persistCampaign();
                    AbsApplicationCewe.getAnalytics(mContext).eventCampaignOrderDone();
                    checkCampaignFinished();
                }
            });
        }
        return false;
    }

    @Override
    public synchronized boolean completed(@Nonnull XTCIFulfillmentProcessor.PurchaseResult result) {
        AtomicBoolean consumeBuy = new AtomicBoolean();
        forkIgnoreInterrupt(() -> {
            AbsApplicationCewe.getAnalytics(mContext).eventXTCIOrderSuccess(result);
            CampaignCheckpoints activeCampaign = mActiveCampaign;
            if (activeCampaign != null) {
                // A campaign that accepts the purchase sets consumeBuy; persisting and the
                // finished check follow.
                if (activeCampaign.completed(result)) {
                    consumeBuy.set(true);
                    persistCampaign();
                    checkCampaignFinished();
                }
            }
        });
        // Read right after queueing, so this returns true only if the background job has already
        // set the flag by then; otherwise it returns false.
        return consumeBuy.get();
    }
}
