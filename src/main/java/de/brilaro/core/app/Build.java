/*
 * Holds facts about one build, set once in the constructor and never changed afterwards. Only the
 * target and the version name have getters; toString joins all nine values into one line.
 */
package de.brilaro.core.app;

import java.util.Date;

/**
 * Facts about the build of the running app.
 */
public class Build {
    public enum Target {
        /** built and run from the development environment */
        IDE,
        /** a release build */
        RELEASE
    }

    private final String mApplicationId;
    private final String mBuildNumber;
    private final String mBuildHost;
    private final Date mBuildDate;
    private final String mProject;
    private final String mBranch;
    private final String mCommit;
    private final Target mTarget;
    private final String mVersionName;

    public Build(String applicationId, String buildNumber, String buildHost, Date buildDate, String project,
                 String branch, String commit, Target target, String versionName) {
        mApplicationId = applicationId;
        mBuildNumber = buildNumber;
        mBuildHost = buildHost;
        mBuildDate = buildDate;
        mProject = project;
        mBranch = branch;
        mCommit = commit;
        mTarget = target;
        mVersionName = versionName;
    }

    public Target getTarget() {
        return mTarget;
    }

    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public String toString() {
        // Gives "applicationId versionName (buildNumber, target, project/branch@commit, built
        // buildDate on buildHost)"; a null field prints as "null", and the date is printed through
        // Date.toString.
        return mApplicationId + " " + mVersionName + " (" + mBuildNumber + ", " + mTarget + ", " + mProject + "/" + mBranch
                + "@" + mCommit + ", built " + mBuildDate + " on " + mBuildHost + ")";
    }
}
