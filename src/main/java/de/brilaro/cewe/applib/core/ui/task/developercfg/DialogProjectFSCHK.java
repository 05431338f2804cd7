/*
 * Developer dialog that runs a filesystem check over a project directory and streams the check's
 * log into a scrolling text view. The constructor builds a scroll view above a bottom bar with
 * start and send buttons and a verbose checkbox, and both buttons forward to an FSCHKListener. The
 * listener built in show clears the log and runs WizCheck on a low-priority executor. The check's
 * PrintOut callbacks fill in message placeholders on that worker thread and post each line to the
 * view, where appendMessage colours it, appends it, trims old lines and scrolls down.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.fsck.Verifier;
import com.brilaro.wiz.fsck.WizCheck;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class DialogProjectFSCHK extends RelativeLayout {
    private TextView mLogView;
    private ScrollView mContentScrollView;
    private CheckBox mCheckVerbose;

    enum LogLevel {
        VERBOSE,
        WARN,
        ERR
    }

    interface FSCHKListener {
        void onStart(final boolean verbose, final DialogProjectFSCHK last);
        void onSendReport();
    }

    private DialogProjectFSCHK(Context ctx, final FSCHKListener listener) {
        super(ctx);

        final int p = UIProperties.dipToPix(8);
        setPadding(p, p, p, p);

        final LinearLayout ll = new LinearLayout(ctx);
        // The id must be set here, before the scroll view's ABOVE rule reads ll.getId() and pins
        // the scroll view above the button bar.
        ll.setId(4212);

        mContentScrollView = new ScrollView(ctx);
        mContentScrollView.setId(2412);
        mContentScrollView.setPadding(p, p, p, p);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ABOVE, ll.getId());
        addView(mContentScrollView, rp);

        mLogView = new TextView(ctx);
        mContentScrollView.addView(mLogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ll.setOrientation(LinearLayout.HORIZONTAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll.setGravity(5);
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(ll, param);

        final Button startButton = new Button(ctx, null, android.R.attr.buttonBarButtonStyle);
        startButton.setHeight(UIProperties.dipToPix(36));
        startButton.setText(R.string.pm_project_fs_check_start);
        startButton.setPadding(p, p, p, p);
        startButton.setOnClickListener(v -> {
            if (listener != null ) {
                // Passes the checkbox state as it is at click time, along with this dialog, so the
                // listener can clear it and log into it.
                listener.onStart(mCheckVerbose.isChecked(), DialogProjectFSCHK.this);
            }
        });
        ll.addView(startButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        final Button sendButton = new Button(ctx, null, android.R.attr.buttonBarButtonStyle);
        sendButton.setHeight(UIProperties.dipToPix(36));
        sendButton.setPadding(p, p, p, p);
        sendButton.setText(R.string.pm_project_fs_check_send);
        sendButton.setOnClickListener(v -> {
            if (listener != null ) {
                listener.onSendReport();
            }
        });
        ll.addView(sendButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        mCheckVerbose = new AppCompatCheckBox(ctx);
        mCheckVerbose.setText(R.string.pm_project_fs_check_verbose);
        mCheckVerbose.setPadding(p, p, p, p);
        ll.addView(mCheckVerbose, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    void clear() {
        mLogView.setText("");
    }

    public static void show(Context ctx, final File wizDir) {

        final DialogProjectFSCHK win = new DialogProjectFSCHK(ctx, new FSCHKListener() {
            @Override
            public void onStart(boolean verbose, DialogProjectFSCHK last) {
                // Clearing happens on the UI thread before the task is queued, so each run starts
                // from an empty log.
                last.clear();
                Task.create(Exec.inLowPriority(), () -> {
                    final Options options = Options.OptionsBuilder.createDefaultV1().create();
                    final WizCheck check = new WizCheck(options, wizDir);
                    check.setPrintOut(new Verifier.PrintOut() {
                        @Override
                        public void verbose(Object o, Object... objects) {
                            // The verbose flag is captured from the click; when it is false only
                            // warnings and errors reach the log.
                            if (verbose) {
                                if (o == null) {
                                    return;
                                }

                                // fill the "{}" placeholders one after another
                                for (Object p : objects) {
                                    // Null arguments are skipped without consuming a placeholder,
                                    // so "a {} b {}" with (null, 3) becomes "a 3 b {}".
                                    // Pattern.quote and Matcher.quoteReplacement keep the braces
                                    // and any $ or \ in a value from being read as regex syntax.
                                    if (p != null) {
                                        o = o.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(p.toString()));
                                    }
                                }


                                // The effectively final copy is needed for the lambda, and post
                                // moves the TextView update from the worker thread onto the view's
                                // UI thread.
                                Object finalO = o;
                                last.post(() -> last.appendMessage(finalO.toString(), LogLevel.VERBOSE));
                            }
                        }

                        @Override
                        public void warn(Object o, Object... objects) {
                            if (o == null) {
                                return;
                            }
                            for (Object p : objects) {
                                if (p != null) {
                                    o = o.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(p.toString()));
                                }
                            }

                            Object finalO = o;
                            last.post(() -> last.appendMessage(finalO.toString(), LogLevel.WARN));
                        }

                        @Override
                        public void err(Object o, Object... objects) {
                            if (o == null) {
                                return;
                            }
                            for (Object p : objects) {
                                if (p != null) {
                                    o = o.toString().replaceFirst(Pattern.quote("{}"), Matcher.quoteReplacement(p.toString()));
                                }
                            }

                            Object finalO = o;
                            last.post(() -> last.appendMessage(finalO.toString(), LogLevel.ERR));
                        }
                    });
                    check.check();
                    // The task's result is not used by anyone; the log lines are the only output.
                    return Result.none();
                });
            }

            @Override
            public void onSendReport() {
                throw new RuntimeException("send report for project file fs check");
            }
        });

        // The content brings its own ScrollView, so the dialog's outer scroll view is turned off.
        Dlg.buildContent(ctx).setContent(win).disableScrollView().create().show_2();
    }

    void appendMessage(String s, LogLevel level) {
        // VERBOSE matches no case and keeps the default text colour. Every message, coloured or
        // not, is parsed by Html.fromHtml, so markup in the text is interpreted.
        switch (level) {
            case WARN:
                s = "<font color='#ffdc00'>" + s +"</font>";
                break;
            case ERR:
                s = "<font color='#b40000'>"+ s +"</font>";
                break;
        }
        // TextView.append switches the text to an editable buffer, which lets getEditableText
        // below be used for trimming.
        mLogView.append(Html.fromHtml(s));
        mLogView.append("\n");

        // keep at most 2000 lines by dropping the oldest ones
        int rm = mLogView.getLineCount() - 2000;
        if (rm > 0) {
            final CharSequence txt = mLogView.getText();
            int pos = -1;
            // Each outer pass moves pos to the next newline, so after rm passes pos is the index
            // of the rm-th newline. For example, with "a\nb\nc\n" and rm = 2, pos becomes 1 and
            // then 3, and delete(0, 4) leaves "c\n".
            for (int i = 0; i < rm; i++) {
                do {
                    pos++;
                } while (pos < txt.length() && txt.charAt(pos) != '\n');
            }

            // If the text has fewer newlines than rm, pos runs to the end of the text and the
            // whole log is cleared instead.
            if (pos<txt.length()) {
                mLogView.getEditableText().delete(0, pos + 1);
            } else {
                mLogView.setText("");
            }
        }

        // The scroll is delayed by 100 ms so getBottom can reflect the newly appended text before
        // the view jumps to the end.
        mContentScrollView.postDelayed(() -> mContentScrollView.scrollTo(0,mLogView.getBottom()), 100);
    }
}
