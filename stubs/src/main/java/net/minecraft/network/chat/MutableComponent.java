// Stand-in for the host's MutableComponent: text, style and appended parts; toString gives the
// text as shown, translations resolved from the mods' lang files (see README).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private static volatile Map<String, String> language = Map.of(), fallback = Map.of();
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** Stand-in plumbing: the client's language entries, then the en_us ones as fallback. */
    public static void useLanguage(Map<String, String> selected, Map<String, String> enUs) {
        language = Map.copyOf(selected);
        fallback = Map.copyOf(enUs);
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> update) {
        style = update.apply(style);
        return this;
    }

    public MutableComponent m_130946_(String literal) {
        return m_7220_(Component.m_237113_(literal));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(translatable ? language.getOrDefault(text, fallback.getOrDefault(text, text)) : text);
        for (Component sibling : siblings) out.append(sibling);
        return out.toString();
    }
}
