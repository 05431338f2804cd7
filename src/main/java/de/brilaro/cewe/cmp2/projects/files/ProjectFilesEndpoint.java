/*
 * Calls the project-files REST resource: each method takes the service URL from the api, appends
 * this endpoint's full path, takes an authenticated request builder, sets the method, URL and any
 * lockId header or body, then prepares the request and hands it to api.getResponseObject with a
 * factory that turns the response into the result. Either setup step failing returns its Err at
 * once, so no request is sent. Listing and fetching use GET, removal uses DELETE and upload uses
 * POST with a multipart form.
 */
package de.brilaro.cewe.cmp2.projects.files;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.content.ProjectFileContentEndpoint;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import std.Err;
import std.None;
import std.Result;

public class ProjectFilesEndpoint extends APIEndpoint {
    public ProjectFilesEndpoint(API api, APIEndpoint parent, String... paths) {
        super(api, parent, paths);
    }

    /**
     * Builds a child endpoint under this one with the path segments fileId and "content"; no
     * request is made here.
     */
    public ProjectFileContentEndpoint content(String fileId) {
        return new ProjectFileContentEndpoint(api, this, fileId, "content");
    }

    /**
     * Lists all asset files from a project.
     *
     * @return list of found files
     */
    public Result<List<CMPFile>, Err> get() {
        // Errors are returned before the request builder is asked for, so a missing service URL
        // never triggers authentication.
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.GET);
        builder.setURL(urlBuilder);

        // listFactory parses the response into a list of files, whereas get(fileId) uses the
        // single-object factory.
        return api.getResponseObject(builder.prepare(), CMPFile.listFactory());
    }

    /**
     * Gets a file from the project.
     *
     * @param fileId id of the file to get
     * @return the requested file
     */
    public Result<CMPFile, Err> get(String fileId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());
        // The file id becomes its own path segment after this endpoint's path.
        urlBuilder.addPath(fileId);
        urlBuilder.removeSeparator();

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.GET);
        builder.setURL(urlBuilder);

        return api.getResponseObject(builder.prepare(), CMPFile.factory());
    }

    /**
     * Deletes files from the project.
     *
     * @param lockId lockId for the project
     * @param ids    ids of the files to delete
     * @return none on success, or an error
     */
    public Result<None, Err> delete(String lockId, List<String> ids) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());

        // Ids go in one comma-separated query value, e.g. ["a", "b"] becomes ids=a,b, so an id
        // that itself contains a comma would be split into two ids.
        String idList = UtilText.join(ids, ',');
        urlBuilder.addQuery("ids", idList);

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.DELETE);
        builder.setURL(urlBuilder);
        // Only delete and post send the lockId header; the two GET methods send none.
        builder.putHeader("lockId", lockId);

        // NoneReponseFactory yields None when the call succeeds, so success carries no data.
        return api.getResponseObject(builder.prepare(), NoneReponseFactory.factory());
    }

    /**
     * Adds an asset to the project.
     *
     * @param lockId         lockId for the project
     * @param file           asset to add
     * @param streamProducer a stream producer to get the asset data
     * @param orderId        optional order id, not sent when null
     * @return The response content is the new created asset file
     */
    public <T> Result<CMPFile, Err> post(String lockId, CMPNewFile file, HTTPBody.MultipartStreamProducer<T> streamProducer, String orderId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }

        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.POST);
        builder.setURL(urlBuilder);
        builder.putHeader("lockId", lockId);

        HTTPBody.HTTPMultipartBuilder bodyBuilder = HTTPBody.createFormMultiPart();
        // The file part is streamed from streamProducer with file.getSize() as its declared length
        // and the title as its file name.
        bodyBuilder.addFileStreamProducer("file", streamProducer, file.getSize(), file.getTitle(), "application/octet-stream");
        bodyBuilder.addText("title", file.getTitle());
        // A null content type is sent as "application/octet-stream" instead of being left out.
        bodyBuilder.addText("contentType", file.getContentType() != null ? file.getContentType() : "application/octet-stream");
        bodyBuilder.addText("format", file.getFormat());
        bodyBuilder.addText("version", file.getVersion());
        // The orderId field is added only when non-null, matching the javadoc.
        if (orderId != null) {
            bodyBuilder.addText("orderId", orderId);
        }


        builder.setBody(bodyBuilder.finish());

        // The prepared request is kept in a variable so its body can be logged if the upload
        // fails.
        HTTPRequest prepare = builder.prepare();
        Result<CMPFile, Err> response = api.getResponseObject(prepare, CMPFile.factory());
        if (response.hasErr()) {
            // Failure is only logged with the body's toString(); the error result is still
            // returned to the caller unchanged.
            Log.e(getClass(), String.format("FileUpload failed - Content: %s", prepare.getBody().toString()));
        }

        return response;
    }
}
