/*
 * Fetches any URI starting with "http" through SimpleHttp, buffering the whole body in memory;
 * size adaptation and size lookups are unsupported and return null.
 */
package de.brilaro.uni_image.impl;

import de.brilaro.http_utils.Header;
import de.brilaro.http_utils.HttpResponse;
import de.brilaro.http_utils.SimpleHttp;
import de.brilaro.uni_image.IOBinding;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Implements an IOBinding for simple http io stuff.
 */
public class HttpIOBinding implements IOBinding {

   @Override
   public InputStream readImageData(String uri, Header... headers) throws Exception {
      // TODO check about caching as http-cache?
      HttpResponse response = SimpleHttp.getResponse(uri, 86400000L, null, headers);
      return new ByteArrayInputStream(response.content);
   }

   @Override
   public boolean canHandle(String uri) {
      // Plain prefix match, so "https" also passes; a null uri throws NullPointerException.
      return uri.startsWith("http");
   }

   @Override
   public UriAndHeaders adaptUriForSize(String uri, float minWidth, float minHeight, Header... inHeaders) {
      // With no adapted uri, the base loader skips the preview and loads only the full image.
      return null; // not supported here
   }

   @Override
   public int[] cachedGetImageSize(String uri, Header... headers) {
      return null;
   }

   @Override
   public int[] quickGetImageSize(String uri, Header... headers) {
      // Null marks the size as unknown, so the target size comes from the constraints alone.
      return null;
   }
}
