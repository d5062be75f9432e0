/*
 * A Log4j filter that rejects the "Requested atlas size ... exceeds maximum of ..." message, only
 * while BlockAtlasPages reports that paging is active. Every other event gets NEUTRAL, leaving the
 * decision to the rest of the logging configuration.
 */
package com.veldara.mysticmonstrosityfixes;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/** Drops the atlas-overflow report while BlockAtlasPages is paging. */
public final class AtlasOverflowLogFilter extends AbstractFilter {
    @Override
    public Filter.Result filter(LogEvent event) {
        if (event.getMessage() == null) {
            return Filter.Result.NEUTRAL;
        }
        // The raw format is checked first. An exception there is treated as no match, and the
        // fully formatted text is then checked.
        Filter.Result formatResult = Filter.Result.NEUTRAL;
        try {
            formatResult = denyOverflow(event.getMessage().getFormat());
        } catch (RuntimeException ignored) {
            formatResult = Filter.Result.NEUTRAL;
        }
        if (formatResult == Filter.Result.DENY) {
            return formatResult;
        }
        return denyOverflow(event.getMessage().getFormattedMessage());
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object... params) {
        return denyOverflow(message);
    }

    private static Filter.Result denyOverflow(String text) {
        if (!BlockAtlasPages.isPaging() || text == null) {
            return Filter.Result.NEUTRAL;
        }
        if (text.startsWith("Requested atlas size ") && text.contains(" exceeds maximum of ")) {
            return Filter.Result.DENY;
        }
        return Filter.Result.NEUTRAL;
    }
}
