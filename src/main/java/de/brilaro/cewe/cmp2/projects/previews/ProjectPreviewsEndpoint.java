package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.previews.stream.ProjectPreviewStreamEndpoint;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import std.Err;
import std.None;
import std.Result;

/**
 * Endpoint for a project's previews. It uses the same URL and authenticated-request flow as the
 * project files endpoint.
 */
public class ProjectPreviewsEndpoint extends APIEndpoint {
    public ProjectPreviewsEndpoint(API api, APIEndpoint parent, String... paths) {
        super(api, parent, paths);
    }

    /**
     * The child endpoint's path is this endpoint's path followed by previewId and "stream".
     */
    public ProjectPreviewStreamEndpoint stream(String previewId) {
        return new ProjectPreviewStreamEndpoint(api, this, previewId, "stream");
    }

    /**
     * Lists the previews from a project, optionally filtered by type.
     *
     * @return the list of previews
     */
    public Result<List<CMPPreview>, Err> get(CMPPreview.PreviewType previewType) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());

        // A null type means no filter; the type query parameter is then omitted.
        if (previewType != null) {
            urlBuilder.addQuery("type", previewType.getValue());
        }

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.GET);
        builder.setURL(urlBuilder);

        return api.getResponseObject(builder.prepare(), CMPPreview.listFactory());
    }

    /**
     * Get a preview from a project.
     *
     * @return the requested preview
     */
    public Result<CMPPreview, Err> get(String previewId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());
        urlBuilder.addPath(previewId);
        urlBuilder.removeSeparator();

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.GET);
        builder.setURL(urlBuilder);

        return api.getResponseObject(builder.prepare(), CMPPreview.factory());
    }

    /**
     * Adds a preview to the project.
     *
     * @param lockId         lockId for the project
     * @param type           type of the preview
     * @param orderIndex     index at which this asset will be placed
     * @param streamProducer a stream producer to get the asset data
     * @return the information for the preview
     */
    public  <T> Result<CMPPreview, Err> post(String lockId,
                            CMPPreview.PreviewType type,
                            Integer orderIndex,
                            long size,
                            HTTPBody.MultipartStreamProducer<T> streamProducer) {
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
        // The caller supplies the byte size; it is not derived from the stream. The part's
        // filename is always the literal "file".
        bodyBuilder.addFileStreamProducer("file", streamProducer, size, "file", "application/octet-stream");
        // The type is required here. A null type throws NullPointerException before any request is
        // sent.
        bodyBuilder.addText("type", type.getValue());
        // A null orderIndex leaves the field out, so its placement is left to the server.
        if (orderIndex != null) {
            bodyBuilder.addText("orderIndex", orderIndex.toString());
        }


        builder.setBody(bodyBuilder.finish());

        return api.getResponseObject(builder.prepare(), CMPPreview.factory());
    }

    /**
     * Reorders the array of previews of a project.
     *
     * @param lockId lockId for the project
     * @param ids    the resortet array of ids
     * @return the response content as a preview
     */
    public Result<CMPPreview, Err> put(String lockId, String... ids) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());
        // The collection URL has its separator removed for PUT, unlike the other collection calls
        // in this class.
        urlBuilder.removeSeparator();

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.PUT);
        builder.setURL(urlBuilder);
        // As with upload and delete, reordering carries the project lock in the lockId header.
        builder.putHeader("lockId", lockId);

        // create and serialize the body of the put request.
        JSONArray array = new JSONArray();
        // The order of ids is the new order. For example, put(lock, "c", "a") sends
        // {"ids":["c","a"]}.
        for (String id : ids) {
            array.put(id);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ids", array);
        builder.setBody(HTTPBody.createFromJSON(jsonObject.toString()));

        return api.getResponseObject(builder.prepare(), CMPPreview.factory());
    }

    /**
     * Deletes previews from the project.
     *
     * @param lockId  lockId for the project
     * @param ids     ids of the previews to delete
     * @return none on success, or an error
     */
    public Result<None, Err> delete(String lockId, String... ids) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder urlBuilder = url.get();
        urlBuilder.addPath(getFullPath());

        StringBuilder idList = new StringBuilder();
        // A comma goes before every id except the first. For example, ("a", "b", "c") become
        // "a,b,c". With no ids at all, the query value is the empty string.
        for (String id : ids) {
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(id);
        }

        urlBuilder.addQuery("ids", idList.toString());

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }
        HTTPRequestBuilder builder = request.get();
        builder.setMethod(Method.DELETE);
        builder.setURL(urlBuilder);
        builder.putHeader("lockId", lockId);

        return api.getResponseObject(builder.prepare(), NoneReponseFactory.factory());
    }
}
