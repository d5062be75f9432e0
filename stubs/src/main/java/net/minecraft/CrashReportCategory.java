// Stand-in for Minecraft's CrashReportCategory: named details of a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> entries = new LinkedHashMap<>();

    public CrashReportCategory(String title) {
        this.title = title;
    }

    /** setDetail */
    public CrashReportCategory m_128159_(String name, Object detail) {
        // A null detail is stored as "null" here, where Minecraft writes ~~NULL~~.
        entries.put(name, String.valueOf(detail));
        return this;
    }

    void appendTo(StringBuilder text) {
        text.append("-- ").append(title).append(" --\n");
        entries.forEach((name, detail) -> text.append("\t").append(name).append(": ").append(detail).append("\n"));
    }
}
