/*
 * Converts between JSON text and Java objects through one shared Jackson mapper. Parse and write
 * failures become KDBizException carrying the parser's original message.
 */
package kd.tdc.oatr.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/** JSON 工具 */
public final class JsonUtils {

    /**
     * Disabling FAIL_ON_UNKNOWN_PROPERTIES lets the JSON carry fields the target type lacks
     * without failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /** 空文本返回 null */
    public static <T> T toObject(String json, TypeReference<T> type) {
        // Null or blank text gives null instead of an exception, which sendQuestionMessage relies
        // on when an option variable is absent.
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Only JsonProcessingException is caught, so the wrapped message comes from Jackson's
            // original text without location details.
            throw new KDBizException("JSON parse error: " + e.getOriginalMessage());
        }
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException("JSON write error: " + e.getOriginalMessage());
        }
    }
}
