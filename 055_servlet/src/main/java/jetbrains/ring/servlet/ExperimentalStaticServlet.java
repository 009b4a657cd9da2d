/*
 * Serves static content the way its parent servlet does. When the servlet context has no resource
 * at the welcome page path, it reads the welcome page from the local file system instead, and it
 * builds the index holder with a simple invalidation policy on the welcome page URL.
 */
package jetbrains.ring.servlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;

import jetbrains.ring.servlet.util.IndexFileHolder;
import jetbrains.ring.servlet.util.InvalidationPolicy;

public class ExperimentalStaticServlet extends StaticServlet {
    @Override
    protected URL getWelcomePageUrl(String welcomePagePath) throws ServletException {
        URL welcomePage = null;
        ServletException ex = null;
        try {
            welcomePage = super.getWelcomePageUrl(welcomePagePath);
        } catch (ServletException e) {
            ex = e;
        }
        // A null URL from the context lookup falls back to the path as a file system path, such as
        // /opt/app/index.html. The URL can be null because the lookup returned null or because it
        // threw.
        if (welcomePage == null) {
            try {
                welcomePage = new File(welcomePagePath).toURI().toURL();
            } catch (MalformedURLException e1) {
                throw new ServletException(e1);
            }

            if (welcomePage == null && ex != null) throw ex;
        }
        return welcomePage;
    }

    @Override
    protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
        try {
            return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl, new InvalidationPolicy.SimpleInvalidationPolicy(welcomePage));
        } catch (FileNotFoundException e) {
            // The overridden method declares no checked exceptions, so the constructor's
            // FileNotFoundException is wrapped and surfaces from init, which creates the holder.
            throw new RuntimeException(e);
        }
    }
}
