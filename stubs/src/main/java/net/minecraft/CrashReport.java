// Stand-in for Minecraft's CrashReport: a title, the cause and named categories of details.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /** forThrowable */
    public static CrashReport m_127521_(Throwable cause, String title) {
        // Always builds a new report here, unlike Minecraft, which reuses a ReportedException
        // cause's report after unwrapping CompletionException.
        return new CrashReport(title, cause);
    }

    /** addCategory */
    public CrashReportCategory m_127514_(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    /** getTitle */
    public String m_127511_() {
        return title;
    }

    /** getException */
    public Throwable m_127524_() {
        return exception;
    }

    /** getDetails: the categories as text. */
    public String m_127519_() {
        StringBuilder text = new StringBuilder();
        for (CrashReportCategory category : details) {
            category.appendTo(text);
        }
        return text.toString();
    }
}
