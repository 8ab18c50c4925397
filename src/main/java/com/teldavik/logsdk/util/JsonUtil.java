/*
 * Converts between objects and JSON with one shared Jackson mapper set up in the static block:
 * reading ignores unknown properties and writing leaves out null fields. Failures are logged and
 * produce a fallback value instead of an exception.
 */
package com.teldavik.logsdk.util;

import com.teldavik.logsdk.logger.EnvisionLogger;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class JsonUtil {
	private static final ObjectMapper MAPPER;
	private static final EnvisionLogger LOGGER;

	static {
		MAPPER = new ObjectMapper();
		LOGGER = EnvisionLogger.getLogger("devuser", JsonUtil.class);
		MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		MAPPER.setSerializationConfig(MAPPER.getSerializationConfig().withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));

	}

	public static String toJson(Object obj) {
		// A null input or a failed write yields an empty JSON object.
		String json = "{}";
		if (obj == null)
			return json;
		try {
			json = MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			LOGGER.warn("error convert " + obj.getClass() + " to json", e);
		}
		return json;
	}

	public static Map<String, Object> toMap(String json) {
		return toObject(json, HashMap.class);
	}

	public static <T> T toObject(String json, Class<T> cls) {
		// Null or empty text, a null class, or any parse failure returns null.
		if (json != null && !json.equals("") && cls != null) {
			try {
				return MAPPER.readValue(json, cls);
			} catch (Throwable e) {
				LOGGER.error("error decode " + json + " to " + cls, e);
			}
		}
		return null;
	}
	
}
