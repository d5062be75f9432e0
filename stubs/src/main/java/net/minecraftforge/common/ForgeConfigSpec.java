// Stand-in for Forge's config spec: boolean entries with comments, only the members the mod calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;

public class ForgeConfigSpec {
    private final List<BooleanValue> values;
    private CommentedConfig config;

    private ForgeConfigSpec(List<BooleanValue> values) {
        this.values = values;
    }

    /** Adds each missing entry with its default and comment; returns how many were added. */
    public int correct(CommentedConfig config) {
        int added = 0;
        for (BooleanValue value : values) {
            // Only adds missing entries: a present value of the wrong type or an unknown key is
            // left as it is, while Forge's correct replaces or removes both and counts them.
            if (!config.contains(value.path)) {
                config.set(value.path, value.defaultValue);
                added++;
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        return added;
    }

    public void setConfig(CommentedConfig config) {
        this.config = config;
    }

    public static class Builder {
        private final List<BooleanValue> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue, comment);
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class BooleanValue {
        private final String path;
        private final boolean defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;

        BooleanValue(String path, boolean defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public Boolean get() {
            CommentedConfig config = spec == null ? null : spec.config;
            return config == null ? defaultValue : config.<Boolean>getOrElse(path, defaultValue);
        }
    }
}
