// Stand-in for Mojang's GlslPreprocessor: splits a shader into lines and replaces each
// "#moj_import <name>" line with what applyImport returns.
package com.mojang.blaze3d.preprocessor;

import java.util.ArrayList;
import java.util.List;

public abstract class GlslPreprocessor {
    /** process */
    public List<String> m_166461_(String source) {
        List<String> lines = new ArrayList<>();
        for (String line : source.split("(?<=\n)")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#moj_import")) {
                int open = trimmed.indexOf('<');
                int close = trimmed.indexOf('>');
                // The game also accepts quoted names as relative imports; here only angle
                // brackets, never relative.
                String imported = applyImport(false, trimmed.substring(open + 1, close));
                if (imported != null) {
                    lines.addAll(m_166461_(imported));
                }
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    public abstract String applyImport(boolean relative, String name);
}
