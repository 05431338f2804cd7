/*
 * Turns a cheat-code link into an applied cheat. handleIntent takes the single path segment of the
 * intent's URI as the code and finds the first registered cheat whose code equals it. It then
 * builds a CheatCodeLinkDTO with that cheat's title and info resources and asks the caller for a
 * decision. On confirmation it applies the cheat and runs the success callback; every other
 * outcome ends in the failure callback with a FailureReason.
 */
package de.brilaro.cewe.applib.core.cheats;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.applib.core.cheats.handler.MaicOverrideCheatHandler;
import de.brilaro.core.concurrent.Forked;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

import std.Function;
import std.Optional;

/**
 * Verarbeitet Cheat-Code-Links: ermittelt den passenden Cheat, fragt den Nutzer und wendet den
 * Cheat bei Bestätigung an.
 */
public class AppLinkCheatHandler {

    /**
     * Cheats that a link can trigger, checked in insertion order.
     */
    private final List<Cheat> mHandler;

    AppLinkCheatHandler() {
        mHandler = new ArrayList<>();
        initHandlerMap();
    }

    /**
     * Registers the known cheats; getCheatForCode finds only cheats added here.
     */
    private void initHandlerMap() {
        mHandler.add(new MaicOverrideCheatHandler());
    }

    public void handleIntent(
            Context context,
            Intent intent,
            Function<UserDecision, CheatCodeLinkDTO> userDecision,
            FailureCallback failureCallback,
            Runnable successCallback
    ) {

        // Validation, the user decision and applying the cheat all run inside the work passed to
        // Forked.fork.
        Object result = Forked.fork(
                () -> {
                    final Uri data = intent.getData();
                    if (data == null) {
                        failureCallback.apply(FailureReason.LINK_IS_EMPTY, null);
                        return;
                    }

                    // Example: a link whose path is /abc gives the segments [abc] and the code
                    // abc, while /a/b gives two segments and is rejected as wrong format.
                    final List<String> pathSegments = data.getPathSegments();

                    if (pathSegments.size() != 1) {
                        failureCallback.apply(FailureReason.LINK_HAS_WRONG_FORMAT, null);
                        return;
                    }
                    String code = pathSegments.get(0);
                    // An empty segment is rejected before any lookup.
                    if (code == null || code.equals("")) {
                        failureCallback.apply(FailureReason.LINK_HAS_WRONG_FORMAT, null);
                        return;
                    }

                    Optional<Cheat> optionalCheat = getCheatForCode(context, code);


                    if (optionalCheat.isEmpty()) {
                        failureCallback.apply(FailureReason.UNKNOWN_CHEAT, null);
                        return;
                    }

                    Cheat cheat = optionalCheat.get();

                    CheatCodeLinkDTO linkDTO = new CheatCodeLinkDTO(
                            code,
                            new Date().getTime(),
                            cheat.getTitleResource(context),
                            cheat.getInfoResource(context)
                    );


                    // Blocks until the caller returns a decision; only CONFIRMED lets execution
                    // continue past the switch.
                    UserDecision userDecisionResult = userDecision.apply(linkDTO);

                    switch (userDecisionResult) {
                        case CONFIRMED:
                            break;
                        case CANCELED:
                            failureCallback.apply(FailureReason.CANCELED_BY_USER, null);
                            return;
                    }

                    try {
                        // An exception thrown by applyCheat or by the success callback is reported
                        // as EXCEPTION_IN_HANDLER with that error.
                        cheat.applyCheat(context);
                        successCallback.run();
                    } catch (Throwable error) {
                        failureCallback.apply(FailureReason.EXCEPTION_IN_HANDLER, error);
                    }
                }
        );

        // A null result from Forked.fork is reported on the calling thread as a failure with a
        // newly created exception.
        if (result == null) {
            failureCallback.apply(FailureReason.EXCEPTION_IN_HANDLER, new RuntimeException("Failed to fork"));
        }
    }


    public enum UserDecision {
        CONFIRMED,
        CANCELED
    }

    public enum FailureReason {
        CANCELED_BY_USER,
        EXCEPTION_IN_HANDLER,
        FIREBASE_CANCELED,
        FIREBASE_FAILURE,
        LINK_HAS_WRONG_FORMAT,
        LINK_IS_EMPTY,
        UNKNOWN_CHEAT
    }


    public interface FailureCallback {
        void apply(FailureReason reason, Throwable thrown);
    }


    /**
     * Data shown to the user before a cheat is applied; titleResource and explanationResource come
     * from the cheat, and timestamp is the creation time in milliseconds since the epoch.
     */
    class CheatCodeLinkDTO {

        private final String cheatCode;
        private final long timestamp;
        private final int titleResource;
        private final int explanationResource;

        CheatCodeLinkDTO(String cheatCode, long timestamp, int titleResource, int explanationResource) {
            this.cheatCode = cheatCode;
            this.timestamp = timestamp;
            this.titleResource = titleResource;
            this.explanationResource = explanationResource;
        }

        public String getCheatCode() {
            return cheatCode;
        }

        public long getTimestamp() {
            return timestamp;
        }


        public int getExplanationResource() {
            return explanationResource;
        }

        public int getTitleResource() {
            return titleResource;
        }


        @Override
        public String toString() {
            // Only the code and timestamp are printed, not the resource ids.
            return "CheatCodeLinkDTO{" +
                    "cheatCode='" + cheatCode + '\'' +
                    ", timestamp=" + timestamp +
                    '}';
        }
    }

    /**
     * If several cheats share the code, the first in mHandler wins; when none matches, the result
     * is Optional.none().
     */
    private Optional<Cheat> getCheatForCode(Context ctx, String code) {
        List<Cheat> matching = CollectionsKt.filter(
                mHandler,
                cheat -> cheat.getCheatCode(ctx).equals(code)
        );
        return matching.isEmpty() ? Optional.none() : Optional.some(matching.get(0));
    }

}
