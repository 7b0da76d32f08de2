package com.lanvivio.rest.http;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;

/**
 * Content negotiation for streaming endpoints.
 */
public final class StreamContentNegotiation {
    private StreamContentNegotiation() {}

    /**
     * Returns true when the Accept header requests {@code text/event-stream} among the entries
     * that share the highest quality value.
     *
     * <p>Only the head of the priority ordering (entries with the same quality as the most
     * specific type) is matched, so a lower-q {@code text/event-stream} is not honored when
     * other types are preferred.
     */
    public static boolean clientWantsSse(@Nullable String accept) {
        if (accept == null || accept.isBlank()) {
            return false;
        }
        List<MediaType> parsed;
        try {
            // A malformed Accept header counts as not asking for SSE; it does not raise an error.
            parsed = MediaType.parseMediaTypes(accept);
        } catch (InvalidMediaTypeException ex) {
            return false;
        }
        if (parsed.isEmpty()) {
            return false;
        }
        MimeTypeUtils.sortBySpecificity(parsed);
        // After sorting, the highest quality entries are at the head. Compare only against that group.
        MediaType top = parsed.getFirst();
        double topQuality = top.getQualityValue();
        return parsed.stream()
                .takeWhile(mt -> mt.getQualityValue() == topQuality)
                .anyMatch(mt -> mt.isCompatibleWith(MediaType.TEXT_EVENT_STREAM));
    }
}
