/*
 * Provides an SMB network source whose login asks for host, user and password in a dialog and
 * hands them to the data source's authentication abstraction, asking again after a denied or
 * not-found error. loginInternal blocks on a future that showDialog completes from the dialog's
 * buttons, and the form's search button starts searchHosts. searchHosts scans every address of the
 * device's IPv4 subnets on a background pool, streaming found host names into a list dialog. It
 * also records name-to-address pairs in mHostSearchMap, which login consults before DNS. That map
 * is shared by the worker threads, the UI and login, so every access synchronizes on it.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.net.UtilNetwork;
import de.brilaro.vfs.smb.ds.DataSourceSmb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSLogout;

public class SourceSmb extends BaseSource<DataSourceSmb> {

    public static final String ID = "SourceSmb";
    /**
     * Maps host names found by the last search to the IPv4 address that answered. It is cleared
     * when a search starts, filled by scan worker threads, and read by login so a picked name
     * connects to the scanned address.
     */
    private Map<String, String> mHostSearchMap = new HashMap<>();

    public SourceSmb() {
        super("cifs", R.string.vfs_smb, R.drawable.ico_network, R.string.vfs_smb_description);
    }

    @Override
    public Result<None, DSErr> loginInternal(ContextProvider cp) {
        final Context mContext = cp.getContext();
        DSErr oldErr = null;
        String host = "";
        String user = "";
        String pwd = "";
        // The loop ends only by returning. That happens on success, on a dialog failure or Close,
        // or on any error other than AuthenticationDenied and ResourceNotFound.
        while (true) {
            ViewCifsInfos infos;
            try {
                infos = showDialog(mContext, host, user, pwd, oldErr).get();
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to dialog", e);
                return Result.err(DSErr.auto(e));
            }
            // A null result means the Close button was pressed, which is reported as an
            // Interrupted async error.
            if (infos == null) {
                return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(AsyncErr.AsyncErrType.Interrupted), 0)));
            }
            user = infos.getUser();
            pwd = infos.getPwd();
            host = infos.getHost();
            String address = null;
            if (host != null) {
                // prefer an address found by the host search, otherwise resolve the host
                synchronized (mHostSearchMap) {
                    address = mHostSearchMap.get(host);
                }
                if (address == null) {
                    try {
                        InetAddress[] allByName = InetAddress.getAllByName(host);
                        for (InetAddress a : allByName) {
                            String hostAddress = a.getHostAddress();
                            if (hostAddress != null && hostAddress.contains(":")) {
                                address = hostAddress;
                                break;
                            }
                        }

                    } catch (UnknownHostException ignored) {
                        address = host;
                    }
                }
            }
            // Falls back to the typed host when no address was chosen, so this string is never
            // null once the OK button accepted a non-blank host.
            final String subFolderHack = address == null ? host : address;
            final String finalUser = user;
            final String finalPwd = pwd;
            Result<None, DSErr> dsResult = getDataSource().execute(DataSource.IsolationLevel.None, tx -> {
                if (tx.getAbstraction(DSAuthenticationServer.class).isOk()) {
                    // Empty user or password fields are passed as null rather than empty strings.
                    // The last argument is the same true flag the host scan uses.
                    Result<None, DSErr> r = tx.getAbstraction(DSAuthenticationServer.class).get().updateAuthentication(subFolderHack, finalUser.isEmpty() ? null : finalUser, finalPwd.isEmpty() ? null : finalPwd, true);
                    if (r.isOk()) {
                        return Result.none();
                    } else {
                        return Result.err(r.getErr());
                    }
                }
                return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
            });
            if (dsResult.isOk()) {
                return Result.none();
            } else {

                // Only these two error types lead to another prompt; the error is kept so the next
                // form shows a matching message.
                if (dsResult.getErr().getType() == DSErr.DSErrType.AuthenticationDenied || dsResult.getErr().getType() == DSErr.DSErrType.ResourceNotFound) {
                    oldErr = dsResult.getErr();
                } else {
                    return Result.err(dsResult.getErr());
                }
            }
        }
    }

    @Override
    public View getSettingsView(ContextProvider cp, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(cp, this, settingsOwner);
    }

    @Override
    protected DataSourceSmb createDataSource() {
        return new DataSourceSmb();
    }

    /**
     * Builds the form on the UI thread and returns at once with a future. Close completes it with
     * null. OK completes it with the form only when the host is non-blank; otherwise the tap is
     * ignored and the dialog stays open. Because the dialog is not cancelable, only these two
     * buttons ever complete the future.
     */
    private ListenableFuture<ViewCifsInfos> showDialog(final Context mContext, String host, String user, String pwd, DSErr err) {
        final SettableFuture<ViewCifsInfos> future = SettableFuture.create();
        UIProperties.postIfNeeded(() -> {
            final ViewCifsInfos infos = new ViewCifsInfos(mContext, host, user, pwd, err);
            Dlg.buildContent(mContext)
                    .setContent(infos)
                    .setTitle(TextRes.from(R.string.pb_cifs_dialog_title))
                    .addButton(TextRes.from(R.string.button_close), v -> {
                        v.dismiss();
                        future.set(null);
                    })
                    .addButton(TextRes.from(R.string.button_okay), v -> {
                        if (infos.getHost() == null || infos.getHost().trim().isEmpty()) {
                            return;
                        }
                        v.dismiss();
                        future.set(infos);
                    })
                    .setCancelable(false)
                    .create().show();

        });
        return future;
    }


    @Override
    public int getPreferredLocation() {
        return 7;
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    /**
     * Login form laid out as table rows: an optional error row, host field with search button,
     * user field, then password field. The getters read the fields' current text when called, so
     * they reflect edits made after construction.
     */
    class ViewCifsInfos extends TableLayout {

        private EditText mEtUser;
        private EditText mEtPwd;
        private EditText mEtHost;

        public ViewCifsInfos(final Context mContext, String host, String user, String pwd, DSErr err) {
            super(mContext);
            int p = UIProperties.GetPadding();
            setPadding(p, p, p, p);
            setOrientation(LinearLayout.VERTICAL);
            setMinimumWidth(UIProperties.dipToPix(350));
            if (err != null) {
                TableRow row = new TableRow(mContext);
                TextView tvError = new TextView(mContext);
                // Picks the message from the error type: invalid credentials, could not connect,
                // or a generic login error for anything else.
                if (err.getType() == DSErr.DSErrType.AuthenticationDenied) {
                    tvError.setText(R.string.form_login_user_password_invalid);
                } else if (err.getType() == DSErr.DSErrType.ResourceNotFound) {
                    tvError.setText(R.string.error_nointernet_could_not_connect);
                } else {
                    tvError.setText(R.string.login_error);
                }

                tvError.setTextColor(ContextCompat.getColor(getContext(), R.color.error_text));
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                layoutParams.column = 0;
                // Spans the error across the three columns of the host row (label, field, search
                // button).
                layoutParams.span = 3;
                tvError.setLayoutParams(layoutParams);
                row.addView(tvError);
                TableLayout.LayoutParams l = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                addView(row, l);
            }
            TableRow row = new TableRow(mContext);
            TextView tvHost = new TextView(mContext);
            tvHost.setText(R.string.pb_cifs_dialog_host);
            row.addView(tvHost, new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // Host field pre-filled with the previous attempt's host so a retry keeps the user's
            // input; setHost replaces it when a search result is picked.
            mEtHost = new EditText(mContext, null, R.attr.editTextStyle);
            mEtHost.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEtHost.setText(host);
            row.addView(mEtHost, new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));

            ImageButton btnSearch = new ImageButton(mContext);
            btnSearch.setImageResource(R.drawable.global_ic_action_search);
            // Search failures at start-up are only printed; the form stays usable and the user can
            // type a host by hand.
            btnSearch.setOnClickListener((v) -> {
                try {
                    searchHosts(mContext, ViewCifsInfos.this);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            });
            row.addView(btnSearch, new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            TableLayout.LayoutParams l = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            addView(row, l);

            TableRow rowUser = new TableRow(mContext);
            TextView tvUser = new TextView(mContext);
            tvUser.setText(R.string.pb_cifs_dialog_user);
            rowUser.addView(tvUser, new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            mEtUser = new EditText(mContext);
            mEtUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEtUser.setText(user);
            rowUser.addView(mEtUser, new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));

            TableLayout.LayoutParams lUser = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            addView(rowUser, lUser);

            TableRow rowPwd = new TableRow(mContext);
            TextView tvPwd = new TextView(mContext);
            tvPwd.setText(R.string.pb_cifs_dialog_pwd);
            rowPwd.addView(tvPwd, new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

            mEtPwd = new EditText(mContext);
            // Combining the password variation with the text class makes the field mask its input.
            mEtPwd.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mEtPwd.setText(pwd);
            rowPwd.addView(mEtPwd, new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));

            TableLayout.LayoutParams lPwd = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            addView(rowPwd, lPwd);
        }

        public void setHost(String h) {
            mEtHost.setText(h);
        }

        public String getHost() {
            return mEtHost.getText().toString();
        }

        public String getUser() {
            return mEtUser.getText().toString();
        }

        public String getPwd() {
            return mEtPwd.getText().toString();
        }
    }

    /**
     * Opens a list dialog with a spinner footer, clears mHostSearchMap, and starts the background
     * scan, whose workers add names to the adapter as they are found. When the scan completes the
     * spinner is removed, and a "no hosts" entry is added if nothing answered. Picking an entry
     * writes it into the form's host field and closes the dialog.
     */
    private void searchHosts(final Context mContext, final ViewCifsInfos mViewCifsInfos) throws SocketException, ExecutionException {
        final ArrayList<String> items = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView view = (TextView) super.getView(position, convertView,
                        parent);
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each row fills the
                // list width.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, -2);
                view.setLayoutParams(layoutParams);
                return view;
            }
        };
        final ProgressBar pbBottom = new ProgressBar(mContext);
        final ListView listView = new ListView(mContext);
        listView.addFooterView(pbBottom);
        listView.setAdapter(adapter);
        final int width = UIProperties.dipToPix(300);
        int height = UIProperties.dipToPix(200);
        FrameLayout vg = new FrameLayout(mContext);
        vg.setMinimumWidth(UIProperties.dipToPix(300));
        vg.setMinimumHeight(UIProperties.dipToPix(200));
        vg.addView(listView, new FrameLayout.LayoutParams(width, height));
        final Dialog dlg = Dlg.buildContent(mContext)
                .setTitle(R.string.pb_cifs_dialog_search_hosts)
                .setContent(vg)
                .addButtonCancel(v -> v.dismiss())
                .setCancelable(false)
                .create().show();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = (String) parent.getItemAtPosition(position);
            // Clicks that have no data item, such as the spinner footer, are ignored.
            if (item == null) {
                return;
            }
            mViewCifsInfos.setHost(item);
            dlg.dismiss();
        });
        synchronized (mHostSearchMap) {
            mHostSearchMap.clear();
        }
        ListenableFuture<List<String>> future = getHostAddressInBackgroud(adapter);
        future.addCallback(new PostFutureCallback<List<String>>() {
            @Override
            protected void onCompleted(List<String> result) {
                listView.removeFooterView(pbBottom);
                if (result.size() == 0) {
                    adapter.add(mContext.getString(R.string.pb_cifs_dialog_no_hosts));
                }
            }
        });
        // Any dismissal, by Cancel or by picking a host, cancels the scan future.
        dlg.setOnDismissListener((d, reason) -> {
            future.cancel(true);
        });
    }

    private List<String> getHostAddress(ArrayAdapter<String> adapter) throws ExecutionException, SocketException {
        ArrayList<Future<Collection<String>>> futures = new ArrayList<>();
        final ExecutorService exec = Executors.newFixedThreadPool(64);

        List<String> myAddresses = UtilNetwork.getIPAddresses(true);
        for (String myAddress : myAddresses) {
            // Addresses containing ':' are IPv6 and are skipped, since the subnet split below
            // assumes dotted IPv4 text.
            if (myAddress.contains(":")) {
                continue;
            }

            final String subnet = myAddress.substring(0, myAddress.lastIndexOf('.'));

            // try each address
            for (int j = 1; j < 255; j++) {
                final String address = subnet + "." + j;
                futures.add(exec.submit(() -> {
                    // Only addresses that answer the reachability probe are tried for SMB; the
                    // others yield an empty list.
                    final String name = getHostname(address);
                    if (name != null) {
                        DataSourceSmb smb = new DataSourceSmb();
                        // A fresh data source per address keeps the probe's anonymous login apart
                        // from the source's own data source.
                        Result<Boolean, DSErr> r = smb.execute(DataSource.IsolationLevel.None, tx -> {
                            if (tx.getAbstraction(DSAuthenticationServer.class).isOk()) {
                                Result<None, DSErr> r2 = tx.getAbstraction(DSAuthenticationServer.class).get().updateAuthentication(address, null, null, true);
                                if (r2.isOk()) {
                                    return Result.ok(Boolean.TRUE);
                                } else {
                                    return Result.err(r2.getErr());
                                }
                            }
                            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                        });
                        if (!r.isOk()) {
                            // AuthenticationDenied still counts as a hit, because a server had to
                            // answer to deny access; any other error drops the address.
                            if (r.getErr().getType() != DSErr.DSErrType.AuthenticationDenied) {
                                return new ArrayList<>(0);
                            }
                        }
                        ArrayList<String> results = new ArrayList<>(1);
                        results.add("smb://" + address + "/");
                        synchronized (mHostSearchMap) {
                            mHostSearchMap.put(name, address);
                        }
                        // The adapter is changed on the main looper because list adapters must be
                        // modified on the UI thread.
                        new Handler(Looper.getMainLooper()).post(() -> adapter.add(name));
                        return results;
                    }
                    return new ArrayList<>(0);
                }));
            }
        }

        List<String> results = new ArrayList<>();
        // future.get blocks for each task in turn. An ExecutionException from a task propagates to
        // the caller, while an interruption cancels every task and stops collecting.
        for (Future<Collection<String>> future : futures) {
            try {
                Log.d("cifs", "### cifs: get result ");
                results.addAll(future.get());
            } catch (InterruptedException e) {
                Log.d("cifs", "### cifs: InterruptedException!");
                e.printStackTrace();
                for (Future<Collection<String>> f : futures) {
                    f.cancel(true);
                }
                break;
            }
        }
        exec.shutdown();
        Log.d("cifs", "### cifs: shutdown ");
        return results;

    }

    /**
     * Runs the blocking scan on the "smbSearch" queue so the UI thread only attaches callbacks to
     * the returned future.
     */
    private ListenableFuture<List<String>> getHostAddressInBackgroud(final ArrayAdapter<String> adapter) throws ExecutionException, SocketException {
        return GCD.submit("smbSearch", () -> {
            return getHostAddress(adapter);
        });
    }

    /**
     * Returns the name for an address that answers within 500 ms, or null if it is unreachable or
     * an IOException occurs. getHostName does a reverse lookup and yields the address text itself
     * when no name is known.
     */
    private String getHostname(@Nonnull String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isReachable(500)) {
                return address.getHostName();
            }
        } catch (IOException e) {

        }
        return null;
    }

    /**
     * Runs the shared source-logout handling before the data source's DSLogout abstraction. An
     * error from that step is logged and also returned to the caller.
     */
    @Override
    public Result<None, DSErr> logoutInternal(ContextProvider cp) {
        Common.onSourceLogout(cp, getDataSource());
        Result<None, DSErr> dsResult = getDataSource().execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSLogout.class).flatMap(DSLogout::logout));
        dsResult.logErr();
        return dsResult;
    }

    @Override
    public String getId() {
        return ID;
    }
}
