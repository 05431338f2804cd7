/*
 * Browses and reads an online design-asset catalog over HTTP: ids are turned into GET requests
 * against a "categories" and a "designElements" endpoint, JSON answers become DesignElement
 * objects, and those are handed out as DTOs through the query, id-read and thumbnail abstractions.
 * The transaction keeps mutable state (category, product type, preview orientation and preview
 * index) that setAttributesById fills from id segments, and getNode, getPreviewURL and DtoArrayIt
 * read it afterwards, so an id must be parsed before its element is fetched or its preview built.
 * Endpoint URLs are fixed in the constructor when a base URL is known, otherwise resolved lazily
 * by updateEndpoints on first request.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSStatic00PublicDeclarations;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTCategory;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRating;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceOnlineAssetsTransaction implements DataSourceTransaction, DSImageThumbnails, DSRemote {
	/**
	 * Static, so shared by every transaction; when non-null it takes precedence over the client's
	 * alternate API link in the constructor.
	 */
	private static String     apiURLOverride;
	/**
	 * Read only by getRootNode when it is called with a null id.
	 */
	private        String     tagFilter  = null;
	/**
	 * Catalog type sent for every product type that does not start with "ALB".
	 */
	private static String     standardtype="template";
	/**
	 * Together with categoryId, previewIndex and previewOrientation this is per-transaction state
	 * overwritten by setAttributesById or withEntries, so concurrent use of one transaction for
	 * different ids would mix their values.
	 */
	private        String     productType;
	private        String     categoryId;
	private        DataSourceOnlineAssets dataSource;
	private        Integer    previewIndex;
	private        CWClient   client;
	private        String     apiURL;
	private        String     categoryEndpoint;
	private        String     designElementEndpoint;
	/**
	 * NONE means neither preview file names nor child paths carry an orientation segment.
	 */
	private        PreviewOrientation previewOrientation=PreviewOrientation.NONE;

	/**
	 * Constant names double as id segments (upper case) and, lowercased, as parts of preview file
	 * names.
	 */
	public enum PreviewOrientation
	{
		NONE,
		PORTRAIT,
		LANDSCAPE,
		SQUARE;

		@Override
		public String toString()
		{
			return name();
		}

		/**
		 * Matching is exact and case-sensitive, so "PORTRAIT" resolves but "portrait" throws
		 * NotYetImplementedException, which setAttributesById lets escape to its caller.
		 */
		public static PreviewOrientation fromString(String name)
		{
			for(PreviewOrientation previewOrientation :DataSourceOnlineAssetsTransaction.PreviewOrientation.values())
			{
				if(previewOrientation.name().equals(name))
				{
					return previewOrientation;
				}
			}
			throw new NotYetImplementedException("Could not find orientation: " + name);
		}
	}

	/**
	 * When neither the override nor an alternate link exists, both endpoints stay null until
	 * updateEndpoints resolves them. The endpoint names are appended with no separator, so the
	 * base URL must already end with one.
	 */
	public DataSourceOnlineAssetsTransaction(DataSourceOnlineAssets dataSource, CWClient client) {
		this.dataSource = dataSource;
		this.client = client;
		if (client.getAlternateApiLink() != null || apiURLOverride != null) {
			if (apiURLOverride != null) {
				this.apiURL = apiURLOverride;
			} else {
				this.apiURL = client.getAlternateApiLink();
			}
			categoryEndpoint = this.apiURL + "categories";
			designElementEndpoint = this.apiURL + "designElements";
		}
	}

	private void setCategoryId(String id)
	{
		categoryId=id;
	}
	private void setProductType(String productType)
	{
		this.productType=productType;
	}

	private void setPreviewOrientation(PreviewOrientation previewOrientation) {
		this.previewOrientation = previewOrientation;
	}

	private void setPreviewIndex(Integer previewIndex)
	{
		this.previewIndex=previewIndex;
	}

	/**
	 * Resolves the base URL at most once per transaction; once apiURL is set (here or in the
	 * constructor) later calls just return it. A failure from DataSourceOnlineAssets.getApiURL is
	 * passed through and leaves the endpoints null.
	 */
	private Result<String, DSErr> updateEndpoints() {
		if (apiURL == null) {
			Result<String, DSErr> result = DataSourceOnlineAssets.getApiURL();
			if (!result.isOk()) {
				return Result.err(result.getErr());
			}
			this.apiURL = result.get();
			categoryEndpoint = this.apiURL + "categories";
			designElementEndpoint = this.apiURL + "designElements";
		}
		return Result.ok(this.apiURL);
	}

	/**
	 * DSQuery and DSIdRead get fresh anonymous instances that still share this transaction's
	 * fields; the thumbnail and remote views are this object itself. Any other class yields an
	 * invalidAbstraction error.
	 */
	@Override
	public <T> Result<T, DSErr> getAbstraction(Class<T> aClass) {
		T abstraction = null;
		if (aClass == DSQuery.class) {
			abstraction = (T) createDSQuery();
		}
		if (aClass == DSIdRead.class) {
			abstraction = (T) createDSIdRead();
		}
		if (aClass == DSImageThumbnails.class) {
			return Result.ok((T) this);
		}
		if (aClass == DSRemote.class) {
			return Result.ok((T) this);
		}
		if (abstraction != null) {
			return Result.ok(abstraction);
		}
		return Result.err(DSErr.invalidAbstraction(aClass));
	}

	private DSQuery createDSQuery() {
		return new DSQuery() {
			@Override
			public Result<Capabilities, DSErr> getCapabilities() {
				return Result.ok(dataSource.getCapabilities());
			}

			@Override
			public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
				Optional<QueryByFilterId.QueryByFilterIdAccess> fidAcess = Queries.getMaster(QueryByFilterId.class).apply(query);
				if (fidAcess.isPresent()) {
					List<DesignElement> items=new ArrayList<>();
					if(fidAcess.get().getId()!=null && !fidAcess.get().getId().equals(Id.createEmpty("onlineassets")) && fidAcess.get().getId().getSegmentCount()!=2)
					{

						setAttributesById(fidAcess.get().getId());

						Result<DesignElement,DSErr> designElement = getNode(fidAcess.get().getId());
						if(!designElement.isOk())
							return Result.err(designElement.getErr());

						items.add(designElement.get());
					}
					else
					{
						// A two-segment id is category/product: it is stored and preview state
						// reset so later listings and previews of this transaction are unfiltered
						// by orientation or index.
						if(fidAcess.get().getId()!=null && fidAcess.get().getId().getSegmentCount()==2)
						{
							String categoryId=fidAcess.get().getId().getSegment(0);
							String productType=fidAcess.get().getId().getSegment(1);
							setCategoryId(categoryId);
							setProductType(productType);
							setPreviewIndex(null);
							setPreviewOrientation(PreviewOrientation.NONE);
						}
						// An empty RootElement becomes the Directory entry in createDTO, using the
						// stored category rather than one from JSON.
						items.add(new RootElement(new JSONObject()));
					}
					DtoArrayIt it = new DtoArrayIt(dataSource, query, items);
					return fn.apply(it);
				}

				// For a children query the parent id first updates the shared state; a real parent
				// is listed via getRootNode, while a null or empty parent produces an empty
				// listing rather than an error.
				Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> fcidAccess = Queries.getMaster
						(QueryByFilterIdChildren.class).apply(query);
				if (fcidAccess.isPresent()) {
					Result<List<DesignElement>, DSErr> designElementList;
					Id id=fcidAccess.get().getParentId();
					if (id!=null)
						setAttributesById(id);

					if (fcidAccess.get().getParentId()!=null && !fcidAccess.get().getParentId().equals(Id.createEmpty("onlineassets"))) {
						designElementList = getRootNode(fcidAccess.get().getParentId());
						if (!designElementList.isOk()) {
							return Result.err(designElementList.getErr());
						}
					}
					else
					{
						designElementList=Result.ok(new ArrayList<>());
					}
					DtoArrayIt it = new DtoArrayIt(dataSource, query, designElementList.get());
					return fn.apply(it);
				}
				// Every other query kind is rejected.
				return Result.err(DSErr.invalidQuery(query));
			}
		};
	}

	/**
	 * Reads the layout category/product/element/ORIENTATION/index; the element segment is not read
	 * here. Example: "c/p/42/PORTRAIT/3" sets category c, product p, orientation PORTRAIT, index
	 * 3. A two- or three-segment id resets orientation and index, a one-segment id leaves all
	 * earlier state untouched, and a non-numeric fifth segment throws NumberFormatException.
	 */
	private void setAttributesById(Id id) {
		if (id.getSegmentCount() >= 2) {
			setCategoryId(id.getSegment(0));
			setProductType(id.getSegment(1));
			setPreviewIndex(null);
			setPreviewOrientation(PreviewOrientation.NONE);
		}
		if (id.getSegmentCount() >= 4) {
			String orientation = id.getSegment(3);
			setPreviewOrientation(PreviewOrientation.fromString(orientation));
		}

		if (id.getSegmentCount() >= 5) {
			setPreviewIndex(Integer.valueOf(id.getSegment(4)));
		}
	}

	/**
	 * Only filters containing the literal key "COLOR": are forwarded, e.g. {"COLOR":"red"} passes
	 * while null or any other filter is dropped silently.
	 */
	private boolean isSupportedTagFilter(String filter) {
		if (filter == null) {
			return false;
		}
		if (filter.contains("\"COLOR\":")) {
			return true;
		}
		return false;
	}

	/**
	 * Adds supportedFeatures only when StyleV2SupportedFeatures returns a filter for the product
	 * type.
	 */
	protected void addFeatureFilter(URLBuilder builder,String productType) {
		String filter = StyleV2SupportedFeatures.getStyleV2FeatureFilter(productType);
		if (filter != null) {
			builder.addQuery("supportedFeatures", filter);
		}
	}

	/**
	 * Templates are kept only when every feature they declare is in the supported set; elements of
	 * any other type are always kept.
	 */
	private boolean isSupportedDesignElement(DesignElement designElement)
	{
		if ("template".equals(designElement.getElementType()))
		{
			return FeaturesOnlineAssets.supportedTemplateFeatures.containsAll(designElement.getFeatures());
		}
		return true;
	}

	/**
	 * With a null id the stored category, product and tag filter are used; otherwise the last two
	 * segments are category and product and the third-last, if present, is the tag filter.
	 * Example: "f/c/p" gives filter f, category c, product p, and "c/p" gives no filter.
	 */
	public Result<List<DesignElement>, DSErr> getRootNode(Id id)
	{
		String categoryId;
		String productType;
		String filter;
		if (id == null) {
			categoryId = this.categoryId;
			productType = this.productType;
			filter=tagFilter;
		} else {
			filter = id.getSegmentCount() >= 3 ? id.getSegment(id.getSegmentCount() - 3) : null;
			categoryId = id.getSegment(id.getSegmentCount() - 2);
			productType=id.getSegment(id.getSegmentCount() - 1);
		}

		Result<String, DSErr> endpoints = updateEndpoints();
		if (endpoints.hasErr()) {
			return Result.err(endpoints.getErr());
		}
		URLBuilder designElementsURL = new URLBuilder(categoryEndpoint);
		designElementsURL.addPath(categoryId);
		designElementsURL.addQuery("type",getTypeForProductType(productType));
		designElementsURL.addQuery("clientid", client.getClientId());
		designElementsURL.addQuery("version", client.getVersion());
		designElementsURL.addQuery("language", client.getLanguage());
		designElementsURL.addQuery("keyaccount", client.getKeyaccount());
		designElementsURL.addQuery("product", productType);
		addFeatureFilter(designElementsURL,productType);
		if(isSupportedTagFilter(filter))
		{
			designElementsURL.addQuery("tagFilter", filter);
		}

		// Category listings are fetched with a plain GET; an HTTP or status failure is returned as
		// the error and no partial list is built.
		HTTPRequestBuilder http = http();
		http.setURL(designElementsURL);
		http.setMethod("GET");
		Result<JSONArray, DSErr> response = handleJSONArray(http.prepare());
		List<DesignElement> designElements = new ArrayList<>();
		if (response.isOk()) {
			// Sums the scores of kept elements per first design family only, e.g. two family-A
			// elements scoring 3 and 5 give A a total of 8; TreeMap keeps the lookup
			// deterministic.
			Map<String,Integer> familyScoreMap = new TreeMap<>();
			for (int i = 0; i < response.get().length(); i++) {
				DesignElement designElement = new DesignElement((JSONObject) response.get().get(i));
				if  (isSupportedDesignElement(designElement))
				{
					designElements.add(designElement);
					if (designElement.getDesignFamilies()!=null && designElement.getDesignFamilies().size()>0)
					{
						String familyId=designElement.getDesignFamilies().get(0);
						Integer oldval=familyScoreMap.get(familyId);
						familyScoreMap.put(familyId, oldval==null?designElement.getScore():oldval+designElement.getScore());
					}
				}
			}
			// Orders by family total descending, then custom score descending, score descending,
			// production id ascending, element id ascending and orientations ascending. Elements
			// without a family count as total 0; every sorted element with a family was added to
			// the map above, so the unboxing lookup finds a value.
			Collections.sort(designElements,new Comparator<DesignElement>()
			{
				@Override
				public int compare(DesignElement o1, DesignElement o2)
				{
					int score1=0;
					int score2=0;
					if (o1.getDesignFamilies()!=null && o1.getDesignFamilies().size()>0)
					{

						score1=familyScoreMap.get(o1.getDesignFamilies().get(0));
					}
					if (o2.getDesignFamilies()!=null && o2.getDesignFamilies().size()>0)
					{

						score2=familyScoreMap.get(o2.getDesignFamilies().get(0));
					}
					int compare=score2-score1;
					if (compare != 0)
					{
						// The family and id comparisons return only the sign, as 1 or -1.
						return compare>=0?1:-1;
					}
					compare=o2.getCustomScore()-o1.getCustomScore();
					if(compare!=0)
						return compare;
					compare=o2.getScore()-o1.getScore();
					if(compare!=0)
						return compare;
					compare=o1.getProductionId().compareTo(o2.getProductionId());
					if(compare!=0)
						return compare;
					compare=o1.getDesignElementId()-o2.getDesignElementId();
					if (compare!=0)
					{
						return compare>=0?1:-1;
					}
					int diff=o1.getOrientations()-o2.getOrientations();
					if (diff!=0)
					{
						return diff>=0?1:-1;
					}
					return 0;
				}
			});
			return Result.ok(designElements);
		} else {
			return Result.err(response.getErr());
		}
	}

	/**
	 * Uses the last segment as the element id, except when both index and orientation were parsed:
	 * then the id ends element/ORIENTATION/index and the third-last segment is the element, e.g.
	 * "c/p/42/PORTRAIT/3" fetches 42. This depends on setAttributesById having run for the same
	 * id; a null id is ResourceNotFound.
	 */
	public Result<DesignElement, DSErr> getNode(Id id) {
		if (id != null) {
			Result<String, DSErr> preparedURLs = updateEndpoints();
			if (preparedURLs.hasErr()) {
				return Result.err(preparedURLs.getErr());
			}
			String elementId=id.getLastSegment();
			if(previewIndex!=null&&previewOrientation!=PreviewOrientation.NONE)
			{
				elementId=id.getSegment(id.getSegmentCount()-3);
			}

			HTTPRequestBuilder http = http();
			URLBuilder url = new URLBuilder(designElementEndpoint);
			url.addPath(elementId);
			url.addQuery("clientid", client.getClientId());
			url.addQuery("version", client.getVersion());
			url.addQuery("language", client.getLanguage());
			url.addQuery("keyaccount", client.getKeyaccount());
			http.setURL(url);
			http.setMethod("GET");
			Result<JSONObject, DSErr> response = handleJSONObject(http.prepare());
			if (response.isOk()) {
				DesignElement designElement = new DesignElement(response.get());
				return Result.ok(designElement);
			} else {
				return Result.err(response.getErr());
			}
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
		}
	}

	/**
	 * Every request in this class obtains its builder here, so a same-package subclass can
	 * substitute it.
	 */
	HTTPRequestBuilder http() {
		return new HTTPRequestBuilder();
	}

	private Result<JSONArray, DSErr> handleJSONArray(HTTPRequest req) {
		return handleJSONArray(HTTPRequestBuilder.asText(req));
	}

	/**
	 * A transport failure becomes ChannelError, a bad status goes through checkCode, and an empty
	 * body yields an empty array instead of being parsed.
	 */
	private Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> res) {
		if (res.isOk()) {
			HTTPResponse<String> httpResponse = res.get();
			DSErr dsErr = checkCode(httpResponse);
			if (dsErr != null) {
				return Result.err(dsErr);
			}
			JSONArray jsonArray = new JSONArray();
			jsonArray = httpResponse.getResponseContent().get().equals("") ? jsonArray : new JSONArray(httpResponse.getResponseContent().get());
			return Result.ok(jsonArray);
		}
		return Result.err(new DSErr(DSErr.DSErrType.ChannelError, res.getErr()));
	}

	private Result<JSONObject, DSErr> handleJSONObject(HTTPRequest req) {
		return handleJSONObject(HTTPRequestBuilder.asText(req));
	}

	/**
	 * Same handling as the array variant: empty body gives an empty JSONObject, transport failure
	 * ChannelError.
	 */
	private Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> res) {
		if (res.isOk()) {
			HTTPResponse<String> httpResponse = res.get();
			DSErr dsErr = checkCode(httpResponse);
			if (dsErr != null) {
				return Result.err(dsErr);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject = httpResponse.getResponseContent().get().equals("") ? jsonObject : new JSONObject(httpResponse.getResponseContent().get());
			return Result.ok(jsonObject);
		}
		return Result.err(new DSErr(DSErr.DSErrType.ChannelError, res.getErr()));
	}

	/**
	 * Maps status codes: 200 and 201 succeed (null); 400, 405, 411, 412 are ProtocolError; 401
	 * AuthenticationDenied; 404 ResourceNotFound; 500 and 503 ServiceUnavailable; everything else,
	 * such as 204, 302 or 403, is ChannelError. Each message carries the request URL and the
	 * response text.
	 */
	private DSErr checkCode(HTTPResponse<?> res) {
		DSErr dsErr;
		switch (res.getCode()) {
			case 200:
			case 201:
				dsErr = null;
				break;
			case 400:
			case 405:
			case 411:
			case 412:
				dsErr = new DSErr(DSErr.DSErrType.ProtocolError, String.format("URL: %s -> %s", res.getRequest().getUrl(), res.toString()));
				break;
			case 401:
				dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, String.format("URL: %s -> %s", res.getRequest().getUrl(), res.toString()));
				break;
			case 404:
				dsErr = new DSErr(DSErr.DSErrType.ResourceNotFound, String.format("URL: %s -> %s", res.getRequest().getUrl(), res.toString()));
				break;
			case 500:
			case 503:
				dsErr = new DSErr(DSErr.DSErrType.ServiceUnavailable, String.format("URL: %s -> %s", res.getRequest().getUrl(), res.toString()));
				break;
			default:
				dsErr = new DSErr(DSErr.DSErrType.ChannelError, String.format("URL: %s -> %s", res.getRequest().getUrl(), res.toString()));
				break;
		}
		return dsErr;
	}

	/**
	 * Reading by id parses the id into shared state first, then loads the element's metadata, then
	 * downloads its preview at size 1, so the file name includes any orientation and index from
	 * the id.
	 */
	private DSIdRead createDSIdRead() {
		return new DSIdRead() {
			@Override
			public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> ex) {
				//simple scan to id segment
				setAttributesById(id);

				Result<DesignElement, DSErr> designElement = getNode(id);
				if (designElement.hasErr()) {
					return Result.err(designElement.getErr());
				}
				// The outer Result reports the download, the inner one is the caller's own result,
				// which is returned unchanged on success.
				Result<Result<Res, DSErr>, DSErr> res = download(getPreviewURL(1, designElement.get()), ex::apply);
				if (res.isOk()) {
					return res.get();
				} else {
					return Result.err(res.getErr());
				}
			}
		};
	}

	/**
	 * Always maps to the larger dimension, e.g. 200 by 300 gives id 300, which read uses as the
	 * size suffix of the preview file.
	 */
	@Override
	public Optional<ThumbnailMapping> mapSize(int w, int h) {
		return Optional.some(ThumbnailMapping.createWithId(Math.max(h, w)));

	}

	/**
	 * Same sequence as the id reader, but the preview size comes from the mapping id, narrowed to
	 * int.
	 */
	@Override
	public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping index, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> fn) {
		setAttributesById(id);
		Result<DesignElement, DSErr> designElement = getNode(id);
		if (designElement.hasErr()) {
			return Result.err(designElement.getErr());
		}
		Result<Result<Res, DSErr>, DSErr> res = download(getPreviewURL((int) index.getId(), designElement.get()), fn::apply);
		if (res.isOk()) {
			return res.get();
		} else {
			return Result.err(res.getErr());
		}
	}

	/**
	 * The caller's function sees the stream only on status 200; on other codes the lambda yields
	 * null and the status is turned into an error by checkCode. A transport failure becomes
	 * ChannelError.
	 */
	public <Res> Result<Res, DSErr> download(URLBuilder url, ExceptionalFunction<Res, InputStream, IOException> fn) {
		HTTPRequestBuilder http = http();
		http.setURL(url);
		http.setMethod("GET");
		Result<HTTPResponse<Res>, HTTPErr> result = HTTPRequestBuilder.asInputStream(http.prepare(), (response, inputStream) -> {
			if (response.getCode() == 200) {
				return fn.apply(inputStream);
			} else {
				return null;
			}
		});
		if (result.isOk()) {
			HTTPResponse<Res> resultContent = result.get();
			if (resultContent.getCode() == 200) {
				return Result.ok(resultContent.getResponseContent().get());
			} else {
				return Result.err(checkCode(resultContent));
			}
		} else {
			return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
		}
	}

	/**
	 * Builds the preview file name from element id, optional lowercase orientation, optional index
	 * and size, e.g. element 42, PORTRAIT, index 3, size 300 gives
	 * "42-preview-portrait-3-300.png", and with neither gives "42-preview-300.png". The product
	 * query is added only when a product type is known.
	 */
	private URLBuilder getPreviewURL(int size, DesignElement element) {
		String filename = element.getDesignElementId() + "-preview-";
		if(previewOrientation!=PreviewOrientation.NONE)
		{
			filename+= previewOrientation.name().toLowerCase()+"-";
		}
		if(previewIndex!=null)
		{
			filename+=previewIndex + "-";
		}
		filename+=size + ".png";
		URLBuilder designElementsURL = new URLBuilder(designElementEndpoint);
		designElementsURL.addPath(filename);
		designElementsURL.addQuery("clientid", client.getClientId());
		designElementsURL.addQuery("version", client.getVersion());
		designElementsURL.addQuery("language", client.getLanguage());
		designElementsURL.addQuery("keyaccount", client.getKeyaccount());
		if(productType!=null)
			designElementsURL.addQuery("product",productType);
		return designElementsURL;
	}

	/**
	 * Converts all elements to DTOs once at construction, using the outer transaction's state at
	 * that moment; revalidate reruns the stored query to get a fresh listing.
	 */
	class DtoArrayIt extends DSStatic00PublicDeclarations.ListIterator<DTO> {
		DataSourceOnlineAssets dataSource;
		DSQuery.Query query;

		DtoArrayIt(DataSourceOnlineAssets dataSource, DSQuery.Query query, List<DesignElement> items) {
			super(new ArrayList<DTO>());
			this.dataSource = dataSource;
			this.query = query;
			for (DesignElement designElement : items) {
				DTO dto = createDTO(designElement);
				if (dto != null) {
					mList.add(dto);
				}
			}
		}

		/**
		 * Path is category/product; the root uses the stored category, a regular element its own.
		 * Regular entries append the element id, plus orientation and index when both are set,
		 * e.g. c/p/42/PORTRAIT/3 with parent c/p, the same five-segment shape setAttributesById
		 * and getNode parse back. Without category or product the path starts empty. A null
		 * element yields null and is skipped.
		 */
		private DTO createDTO(DesignElement element) {
			if (element == null)
				return null;
			DTO result;
			Path path=null;
			Path parent=null;
			String[] segments=null;
			if(categoryId!=null && productType!=null) {
				segments=new String[2];
				segments[0]=(element instanceof RootElement)?categoryId:element.getCategory();
				segments[1]=productType;
			}
			if(segments!=null)
				path=Path.create(segments);
			else
				path=Path.create();
			DTEntryType.EntryType entryType;
			if (element instanceof RootElement) {
				entryType = DTEntryType.EntryType.Directory;
			} else {
				entryType = DTEntryType.EntryType.Regular;
				parent=path;
				if(previewIndex!=null && previewOrientation!=PreviewOrientation.NONE)
				{
					path = Path.createChild(path, "" + element.getDesignElementId(),""+previewOrientation,""+previewIndex);
				}
				else {
					path = Path.createChild(path, "" + element.getDesignElementId());
				}
			}
			// The last-changed value serves both as modification time and, as text, as revision.
			long lastChanged = element.getLastChanged();
			DTOBuilder builder = DTOBuilder.define("onlineassets");
			Id id = path != null ? Id.create("onlineassets", path) : Id.create("onlineassets");
			builder.put(DTId.class, new DTId(id));
			builder.put(DTLastMod.class, new DTLastMod(lastChanged));
			builder.put(DTEntryType.class, new DTEntryType(entryType));
			builder.put(DTRevision.class, new DTRevision(lastChanged + ""));

			if (!(element instanceof RootElement)) {
				// The first operand is widened to long, so score plus custom score is summed in
				// long arithmetic.
				long score=(long) element.getScore()+ element.getCustomScore();
				builder.put(DTMimeType.class,new DTMimeType(DTMimeType.MimeType.Image));
				builder.put(DTRating.class, new DTRating(score));
			}

			if (element.getName() != null) {
				builder.put(DTDisplayName.class, new DTDisplayName(element.getName()));
			}

			if (element.getCategory() != null) {
				builder.put(DTCategory.class, new DTCategory(element.getCategory()));
			}
			// Tags merge features, style preview counts and supported orientations, plus the
			// test-status marker when any status is present.
			List<String> tags = new ArrayList<>();
			if (element.getFeatures() != null) {
				tags.addAll(element.getFeatures());
			}
			if (element.getStylePreviewCounts() != null) {
				tags.addAll(element.getStylePreviewCounts());
			}
			if (element.getSupportedOrientations() != null) {
				tags.addAll(element.getSupportedOrientations());
			}
			if(element.getStatus()!=null)
			{
				tags.add(FeaturesOnlineAssets.TEST_STATUS.getValue());
			}
			builder.put(DTTags.class, new DTTags(tags));
			builder.put(DTDesignOrientation.class, new DTDesignOrientation((long) element.getOrientations()));
			// Only regular entries get a parent id; directory entries have none.
			if(path!=null && parent!=null)
			{
				Id parentId=parent!=null?Id.create("onlineassets",parent):Id.createEmpty("onlineassets");
				builder.put(DTParentId.class,new DTParentId(parentId));
			}
			result = builder.create();
			return result;
		}

		/**
		 * Runs the base check first; if it passes, the same query is executed again in a new
		 * transaction without isolation and that transaction's iterator is returned.
		 */
		@Override
		public Result<Iterator<DTO>, DSErr> revalidate() {
			Result<Iterator<DTO>, DSErr> r = super.revalidate();
			if (r.hasErr()) {
				return r;
			}
			return dataSource.execute(DataSource.IsolationLevel.None, new Function<Result<Iterator<DTO>, DSErr>, DataSourceTransaction>() {
				@Override
				public Result<Iterator<DTO>, DSErr> apply(DataSourceTransaction txt) {
					return txt.getAbstraction(DSQuery.class).get().withEntries(query, new Function<Result<Iterator<DTO>, DSErr>, Iterator<DTO>>() {
						@Override
						public Result<Iterator<DTO>, DSErr> apply(Iterator<DTO> it) {
							return Result.ok(it);
						}
					});
				}
			});
		}
	}

	/**
	 * Product types starting with "ALB" map to "style_v2", e.g. "ALB_SQ" gives style_v2, while
	 * null and all others give the standard type.
	 */
	public static String getTypeForProductType(String productType) {
		if(productType==null)
			return standardtype;
		if(productType.startsWith("ALB")) {
			return "style_v2";
		}
		else return standardtype;
	}
}
