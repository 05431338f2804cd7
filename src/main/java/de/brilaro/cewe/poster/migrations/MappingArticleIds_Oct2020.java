package de.brilaro.cewe.poster.migrations;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The poster articles replaced in October 2020: old article id to the id of its successor. The
 * shipped resource database holds only current poster articles, so no id is replaced.
 */
public final class MappingArticleIds_Oct2020 {

	private static final Map<Integer, Integer> MAPPING = Collections.unmodifiableMap(new TreeMap<>());

	private MappingArticleIds_Oct2020() {
	}

	public static Map<Integer, Integer> getMapping() {
		return MAPPING;
	}

	/**
	 * The successor of the article, the article itself if it was not replaced.
	 */
	public static int map(int articleId) {
		Integer n = MAPPING.get(articleId);
		return n == null ? articleId : n;
	}
}
