/*
 * Detects projects left in an older on-disk layout. It looks for workspace folders with three
 * fixed names directly under the external storage root, then walks each workspace. A project
 * directory counts as unsupported when a name up to three levels below it ends with .mcf or the
 * other data extension, unless a .ppm or prints.xml name is found there. Any folder under the
 * workspace's projects subfolder that holds a current/data directory also counts. The scan stops
 * at the first match, so the result is only a yes or no.
 */
package de.brilaro.cewe.applib.core.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LegacyWorkspaceHelper
{
    public boolean areUnsupportedWorkspacesPresent()
    {
        List<File> workspacePaths = getWorkspacePaths(Collections.singletonList(
                Environment.getExternalStorageDirectory()));
        for (File workspacePath : workspacePaths)
        {
            final File[] files = workspacePath.listFiles();
            // listFiles returns null when the workspace cannot be listed; continue then also skips
            // the projects subfolder check for that workspace.
            if (files == null)
            {
                continue;
            }
            for (File projectDirectory : files)
            {
                // A project with a .ppm or prints.xml name anywhere in its three scanned levels is
                // treated as supported and skipped, even if it also holds .mcf files.
                if (hasPPM(projectDirectory) || hasPrintXML(projectDirectory))
                {
                    continue;
                }
                else if (hasMCF(projectDirectory) || hasCEWEDATA(projectDirectory))
                {
                    return true;
                }
            }
            File projectsDir = new File(workspacePath, "projects");
            File[] projects = projectsDir.listFiles();
            if (projects == null)
            {
                continue;
            }
            for (File project : projects)
            {
                if (isCWX1(project))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCWX1(final File project)
    {
        return new File(project, "current/data").isDirectory();
    }

    private List<File> list(File dir)
    {
        final File[] files = dir.listFiles();
        if (files == null)
        {
            return new ArrayList<>(0);
        }
        List<File> out = new ArrayList<>(files.length);
        out.addAll(Arrays.asList(files));
        return out;
    }

    /**
     * Checks entry names at depth one, two and three below dir, lower-cased with Locale.US,
     * innermost level first; for example dir/a/b/Book.MCF matches ext .mcf at depth three. Plain
     * files and unreadable directories list as empty, so they add nothing.
     */
    private boolean endsWith(File dir, String ext)
    {
        for (File productIdDir : list(dir))
        {
            for (File branchDir : list(productIdDir))
            {
                for (File languageOrNothing : list(branchDir))
                {
                    String name = languageOrNothing.getName().toLowerCase(Locale.US);
                    if (name.endsWith(ext))
                    {
                        return true;
                    }
                }
                String name = branchDir.getName().toLowerCase(Locale.US);
                if (name.endsWith(ext))
                {
                    return true;
                }
            }
            String name = productIdDir.getName().toLowerCase(Locale.US);
            if (name.endsWith(ext))
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasMCF(File file)
    {
        return endsWith(file, ".mcf");
    }

    private boolean hasPPM(File file)
    {
        return endsWith(file, ".ppm");
    }

    private boolean hasCEWEDATA(File file)
    {
        return endsWith(file, ".cewedata");
    }

    private boolean hasPrintXML(File file)
    {
        return endsWith(file, "prints.xml");
    }

    /**
     * Only existing directories are kept; the HashSet drops duplicate File values and leaves the
     * returned order unspecified.
     */
    private static List<File> getWorkspacePaths(List<File> basedirs)
    {
        final Set<File> directoryNames = new HashSet<>();
        String[] possibleWorkspaceNames = new String[] {
                "My Cewe Projects",
                "My CEWE Projects",
                "My Photo Projects"
        };
        for (File basedir : basedirs)
        {
            for (String workspaceName : possibleWorkspaceNames)
            {
                final File workspace = new File(basedir, workspaceName);
                if (!workspace.isDirectory())
                {
                    continue;
                }
                directoryNames.add(workspace);
            }
        }
        return new ArrayList<>(directoryNames);
    }
}
