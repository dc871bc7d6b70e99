/*
 * Shows startup download progress from JSON snapshots supplied by a Controller, and lets the
 * player pause, resume, retry, skip, cancel, open manual links or drop files. Each user action
 * goes through command, which forwards to Controller.action and then refresh re-reads the
 * snapshot. refresh rebuilds the buttons only when row states or the ready flag change. Every
 * third tick the snapshot is re-read, and when the snapshot's auto flag is set the screen proceeds
 * by itself. Proceeding either opens FailureConfirmation or calls Controller.proceed, whose true
 * result sets leaving and stops all further commands. Links lists every manual link of one item,
 * and both nested screens return to this one.
 */
package dev.tc4.download.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class DownloadScreen extends Screen {
    /**
     * Callback contract: snapshot returns JSON text with rows, ready, auto, confirm and
     * dropMessage; action takes an action type and an item id, with an empty id for whole-list
     * actions and for "shown"; proceed reports whether the screen is now leaving.
     */
    public interface Controller {
        String snapshot();
        void action(String type, String id);
        boolean proceed();
    }

    /**
     * view always holds the last parsed snapshot and is replaced wholesale on each refresh, never
     * edited in place.
     */
    private final Controller controller; private JsonObject view;
    /**
     * layout is the state signature from the last button rebuild; painted, started and leaving
     * only ever go from false to true; first is the index of the top visible row.
     */
    private boolean painted, started, leaving; private String layout = ""; private int first; private int ticks;
    private static final int TOP = 34; private int rowHeight;

    // Fixed row part plus one text line per wrapped warning line of the longest warning.
    private int measureRowHeight() {
        int lines = 1;
        // Only rows flagged as an issue count, and wrapping uses a width of at least 80 so very
        // narrow windows still give a finite line count. Example: a warning wrapping to 2 lines
        // gives 55 + 2 * 9 = 73.
        for (var e : rows()) { var r = e.getAsJsonObject(); if (r.get("issue").getAsBoolean()) lines = Math.max(lines, f_96547_.m_92923_(Component.m_237113_(warning(r)), Math.max(80, f_96543_ - 36)).size()); }
        return 55 + lines * 9;
    }

    /**
     * The first snapshot is parsed here so rows exist before any layout or drawing runs.
     */
    public DownloadScreen(Controller controller) { super(Component.m_237113_("Thaumcraft downloads")); this.controller = controller; this.view = JsonParser.parseString(controller.snapshot()).getAsJsonObject(); }
    /**
     * The Chinese text is used only when the selected language code starts with "zh"; every other
     * language gets the English text.
     */
    private String t(String zh, String en) { return f_96541_.m_91102_().m_264236_().startsWith("zh") ? zh : en; }
    private JsonArray rows() { return view.getAsJsonArray("rows"); }
    private static String str(JsonObject o, String k) { return o.get(k).getAsString(); }
    private static JsonObject item(JsonObject r) { return r.getAsJsonObject("item"); }
    /**
     * The bottom 57 pixels are kept for the hint, the global buttons and the continue button.
     */
    private int bottom() { return f_96544_ - 57; }
    /**
     * Whole rows that fit between TOP and bottom, never fewer than 1. Example: height 240 and
     * rowHeight 64 give (183 - 34) / 64 = 2.
     */
    private int visible() { return Math.max(1, (bottom() - TOP) / rowHeight); }
    private Button button(Component c, int x, int y, int w, Runnable act) { return m_142416_(Button.m_253074_(c, b -> act.run()).m_252987_(x, y, w, 18).m_253136_()); }
    /**
     * Once leaving is true, clicks are dropped so nothing reaches the controller after it has
     * taken over.
     */
    private void command(String type, String id) { if (leaving) return; controller.action(type, id); refresh(); }
    private void refresh() {
        view = JsonParser.parseString(controller.snapshot()).getAsJsonObject();
        // The signature is each row's state plus the ready flag, e.g. "ACTIVE,DONE,true", so
        // progress-only changes redraw without rebuilding buttons.
        StringBuilder next = new StringBuilder(); for (var row : rows()) next.append(str(row.getAsJsonObject(), "state")).append(',');
        next.append(view.get("ready"));
        if (!layout.contentEquals(next)) { layout = next.toString(); m_232761_(); }
    }
    @Override public void m_86600_() {
        // Nothing runs while another screen is layered on top (m_91265_ non-null) or after
        // leaving.
        if (leaving || f_96541_.m_91265_() != null) return;
        // "shown" is sent exactly once, on the first tick after a frame was painted with no
        // overlay.
        if (painted && !started) { started = true; controller.action("shown", ""); }
        if (++ticks % 3 != 0) return;
        refresh();
        // Auto mode waits for "shown" so the screen is seen at least once before it proceeds.
        if (started && view.get("auto").getAsBoolean()) proceed();
    }
    private void proceed() {
        // Proceeding requires the ready flag; with confirm set the player must first pass
        // FailureConfirmation.
        if (leaving || !view.get("ready").getAsBoolean()) return;
        if (view.get("confirm").getAsBoolean()) f_96541_.m_91152_(new FailureConfirmation(this)); else finish();
    }
    /**
     * leaving takes the controller's answer; on false the screen stays and re-reads the snapshot.
     */
    private void finish() { if (leaving) return; leaving = controller.proceed(); if (!leaving) refresh(); }
    /**
     * Clamps first to 0 to rows - visible. Example: 10 rows with 3 visible allow 0 to 7; with
     * fewer rows than visible the upper bound is negative and max forces 0.
     */
    private void scroll(int delta) { first = Math.max(0, Math.min(first + delta, rows().size() - visible())); m_232761_(); }
    /**
     * A positive wheel direction moves up one row; the event is always reported as consumed.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double direction) { if (direction != 0) scroll(direction > 0 ? -1 : 1); return true; }
    @Override public boolean m_6913_() { return false; }
    /**
     * Each dropped file becomes its own "drop" action carrying the absolute path.
     */
    @Override public void m_7400_(List<Path> files) { for (Path file : files) command("drop", file.toAbsolutePath().toString()); }

    /**
     * Text is chosen by item kind; any kind not listed, including RESOURCE, gets the
     * legacy-resources text.
     */
    private String warning(JsonObject row) { return switch (str(item(row), "kind")) {
        case "INSTALL" -> t("下载神秘时代系列 Mod 失败。进入游戏可能缺失 Mod。", "Failed to download a Thaumcraft series mod. Mods may be missing in game.");
        case "THIRD_PARTY_INSTALL" -> t("下载第三方 Mod 失败。进入游戏可能缺失整合包所需的 Mod。", "Failed to download a third-party mod required by this pack.");
        case "UPDATE" -> t("更新神秘时代系列 Mod 失败。进入游戏可能 Mod 与版本不匹配。", "Failed to update a Thaumcraft series mod. Mod versions may be incompatible.");
        case "OPTIONAL" -> t("下载中文补充包失败。进入游戏可能缺失少量本地化资源，可直接进入游玩。", "Failed to download a Chinese supplement. A few translations may be missing. You can play now.");
        default -> t("下载旧版资源失败。进入游戏可能缺失大量材质、音效、本地化资源。", "Failed to download legacy resources. Many textures, sounds and translations may be missing.");
    }; }
    private static int warningColor(JsonObject row) { return switch (str(item(row), "kind")) { case "INSTALL", "THIRD_PARTY_INSTALL" -> 0xFF5555; case "OPTIONAL" -> 0xFFFF55; default -> 0xFFAA33; }; }
    private String dropHint() { return t("手动下载后，将文件拖入 Minecraft 窗口。", "After downloading manually, drag the file into the Minecraft window."); }
    /**
     * Every non-RESOURCE item can be skipped, but a RESOURCE item only once it is cancelled; rows
     * that cannot be skipped get Cancel instead.
     */
    private static boolean skippable(JsonObject row) { return !str(item(row), "kind").equals("RESOURCE") || str(row, "state").equals("CANCELLED"); }
    private static boolean live(String s) { return s.equals("ACTIVE") || s.equals("QUEUED"); }
    private boolean manualLinks(String s) { return s.equals("FAILED") || s.equals("CANCELLED") || s.equals("SKIPPED") || s.equals("PAUSED"); }
    private static Component link(String label, String url) { return Component.m_237113_(label).m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131162_(true).m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))); }
    /**
     * The first manual link becomes the main button; with two or more links an 84-pixel "More
     * links" button opens Links. Example: width 200 with more links gives 200 - 84 - 2 = 114,
     * never below 50.
     */
    private void linkButton(JsonObject row, int y, int width) {
        var item = item(row); var links = item.getAsJsonArray("manualLinks"); if (links.isEmpty()) return;
        var page = links.get(0).getAsJsonObject(); var url = str(page, "url");
        int moreWidth = links.size() > 1 ? 84 : 0, buttonWidth = Math.max(50, width - moreWidth - 2);
        // The label's style carries the OPEN_URL click event, so the click is handled through
        // m_5561_ as a text click.
        var label = pageLabel(page, buttonWidth - 8); var open = button(label, 14, y, buttonWidth, () -> m_5561_(label.m_7383_()));
        open.m_257544_(Tooltip.m_257550_(Component.m_237113_(url + "\n" + str(item, "directory"))));
        if (moreWidth > 0) button(Component.m_237113_(t("更多下载地址", "More links")), 16 + buttonWidth, y, moreWidth, () -> f_96541_.m_91152_(new Links(this, item)));
    }
    private Component pageLabel(JsonObject page, int width) {
        // Only the two known Chinese link-type names are translated; other types are shown as
        // given.
        var type = str(page, "type"); if (type.equals("官网")) type = t("官网", "Official site"); if (type.equals("MC 百科")) type = t("MC 百科", "MCMod.cn"); var url = str(page, "url");
        return link(f_96547_.m_92834_("【" + type + "】" + url, width), url);
    }

    @Override protected void m_7856_() {
        // first is clamped again because rows or rowHeight may have changed since the last layout.
        // Example: width 320 gives actionWidth min(92, 80) = 80, x = 230, linkWidth = 212.
        rowHeight = measureRowHeight(); first = Math.max(0, Math.min(first, rows().size() - visible())); int actionWidth = Math.min(92, f_96543_ / 4), x = f_96543_ - 10 - actionWidth, linkWidth = x - 18;
        for (int i = first; i < Math.min(rows().size(), first + visible()); i++) {
            var row = rows().get(i).getAsJsonObject(); var item = item(row); var state = str(row, "state"); var id = str(item, "id"); int y = TOP + (i - first) * rowHeight;
            // Each visible row has a primary action at y + 3 chosen by state; DONE and PREPARING
            // rows get none.
            if (live(state)) button(Component.m_237113_(t("暂停", "Pause")), x, y + 3, actionWidth, () -> command("pause", id));
            else if (state.equals("PAUSED")) button(Component.m_237113_(t("继续下载", "Resume")), x, y + 3, actionWidth, () -> command("resume", id));
            else if (state.equals("FAILED") || state.equals("CANCELLED") || state.equals("SKIPPED")) button(Component.m_237113_(t("重试", "Retry")), x, y + 3, actionWidth, () -> command("retry", id));
            // Skip and Cancel are exclusive because they test opposite results of skippable, so
            // the second slot at y + 25 holds at most one button.
            if (skippable(row) && !List.of("DONE", "PREPARING", "SKIPPED").contains(state)) button(Component.m_237113_(t("跳过一次", "Skip once")), x, y + 25, actionWidth, () -> command("skip", id));
            if (!skippable(row) && (live(state) || state.equals("PAUSED"))) button(Component.m_237113_(t("取消下载", "Cancel")), x, y + 25, actionWidth, () -> command("cancel", id));
            // Manual links replace the changelog button for states where the download did not
            // finish.
            if (manualLinks(state)) linkButton(row, y + 30, linkWidth);
            else if (item.has("changelog")) { var url = link(t("更新日志", "Changelog"), str(item, "changelog")); button(url, 14, y + 30, 76, () -> m_5561_(url.m_7383_())); }
        }
        // Each flag repeats the per-row test above, so a global button appears only when at least
        // one row would show that button.
        boolean live = false, paused = false, failed = false, optional = false, active = false; for (var e : rows()) { var row = e.getAsJsonObject(); var state = str(row, "state"); active |= !skippable(row) && (live(state) || state.equals("PAUSED")); live |= live(state); paused |= state.equals("PAUSED"); failed |= state.equals("FAILED") || state.equals("CANCELLED") || state.equals("SKIPPED"); optional |= skippable(row) && !List.of("DONE", "PREPARING", "SKIPPED").contains(state); }
        // Insertion order fixes the left-to-right order pause, resume, retry, cancel, skip.
        var global = new LinkedHashMap<String, String>(); if (live) global.put("pause", t("全部暂停", "Pause all")); if (paused) global.put("resume", t("全部继续", "Resume all")); if (failed) global.put("retry", t("全部重试", "Retry all")); if (active) global.put("cancel", t("全部取消", "Cancel all")); if (optional) global.put("skip", t("全部跳过一次", "Skip once (all)"));
        // Buttons share the width evenly and are centred. Example: width 320 and 3 actions give
        // min(104, 98) = 98 per slot, left = (320 - 294) / 2 = 13, each button 96 wide with a
        // 2-pixel gap.
        if (!global.isEmpty()) { int buttonWidth = Math.min(104, (f_96543_ - 24) / global.size()), left = (f_96543_ - buttonWidth * global.size()) / 2; for (var entry : global.entrySet()) { button(Component.m_237113_(entry.getValue()), left, f_96544_ - 45, buttonWidth - 2, () -> command(entry.getKey(), "")); left += buttonWidth; } }
        // The continue button is disabled until the snapshot reports ready.
        button(Component.m_237113_(t("继续加载游戏", "Continue loading")), f_96543_ / 2 - 66, f_96544_ - 23, 132, this::proceed).f_93623_ = view.get("ready").getAsBoolean();
        // Arrows appear only when rows overflow, and each is disabled at its end of the list.
        if (rows().size() > visible()) { button(Component.m_237113_("↑"), f_96543_ - 53, 8, 18, () -> scroll(-1)).f_93623_ = first > 0; button(Component.m_237113_("↓"), f_96543_ - 31, 8, 18, () -> scroll(1)).f_93623_ = first + visible() < rows().size(); }
    }
    private String stateText(JsonObject row) { return switch (str(row, "state")) {
        // source is zero-based, so source 0 of 3 links reads "1/3".
        case "ACTIVE" -> t("下载中", "Downloading") + " · " + (row.get("source").getAsInt() + 1) + "/" + item(row).getAsJsonArray("links").size();
        case "QUEUED" -> t("等待下载", "Queued"); case "PREPARING" -> t("正在应用", "Applying"); case "CANCELLED" -> t("已取消", "Cancelled");
        case "FAILED" -> t("失败", "Failed"); case "SKIPPED" -> t("已跳过", "Skipped"); case "PAUSED" -> t("已暂停", "Paused");
        default -> t("已完成", "Complete");
    }; }
    /**
     * Below 1 MiB whole KiB are shown, e.g. 524288 gives "512 KiB"; 3145728 gives "3.0 MiB".
     * Locale.ROOT keeps the decimal point fixed.
     */
    private static String amount(long bytes) { return bytes < 1_048_576 ? bytes / 1024 + " KiB" : String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0); }
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        m_280273_(g);
        int done = 0, skipped = 0; for (var row : rows()) { var state = str(row.getAsJsonObject(), "state"); done += state.equals("DONE") ? 1 : 0; skipped += state.equals("SKIPPED") ? 1 : 0; }
        var title = t("启动下载", "Startup downloads") + "  " + done + " / " + rows().size() + (skipped > 0 ? "  ·  " + t("已跳过 ", "Skipped ") + skipped : "");
        g.m_280430_(f_96547_, Component.m_237113_(title), 12, 7, 0xFFFFFF);
        // The drop message is shown only when the snapshot's dropMessage is non-empty, clipped to
        // the window width.
        var drop = str(view, "dropMessage"); if (!drop.isEmpty()) g.m_280488_(f_96547_, f_96547_.m_92834_(drop, f_96543_ - 24), 12, 21, 0xFFFF55);
        int actionWidth = Math.min(92, f_96543_ / 4), nameWidth = f_96543_ - 10 - actionWidth - 23;
        for (int i = first; i < Math.min(first + visible(), rows().size()); i++) {
            var row = rows().get(i).getAsJsonObject(); var item = item(row); int y = TOP + (i - first) * rowHeight; var state = str(row, "state"); var message = str(row, "message"); long received = row.get("received").getAsLong(), total = row.get("total").getAsLong();
            g.m_280509_(9, y, f_96543_ - 8, y + rowHeight - 2, 0xB31A2029);
            g.m_280488_(f_96547_, f_96547_.m_92834_(str(item, "name") + "  " + str(item, "detail"), nameWidth), 14, y + 3, 0xFFFFFF);
            var stateLine = stateText(row); if (!message.isEmpty()) stateLine += " · " + message; else if (state.equals("ACTIVE") || state.equals("PAUSED")) stateLine += " · " + amount(received) + (total > 0 ? " / " + amount(total) : "");
            // Failed rows use their kind's warning colour, rows with a message use amber, others
            // grey-blue.
            g.m_280488_(f_96547_, f_96547_.m_92834_(stateLine, nameWidth), 14, y + 15, state.equals("FAILED") ? warningColor(row) : message.isEmpty() ? 0xB7CBD7 : 0xFFD38A);
            g.m_280509_(14, y + 25, 14 + nameWidth, y + 28, 0xFF3D4652);
            // DONE fills the bar; otherwise the share received, capped at full. Example: nameWidth
            // 200, 50 of 200 bytes gives 50 pixels.
            int barWidth = state.equals("DONE") ? nameWidth : total > 0 ? (int) (nameWidth * Math.min(1.0, (double) received / total)) : 0;
            if (barWidth > 0) g.m_280509_(14, y + 25, 14 + barWidth, y + 28, 0xFF5DCEA6);
            else if (state.equals("ACTIVE") && total <= 0) { int wave = (int) ((System.currentTimeMillis() / 25) % Math.max(1, nameWidth - 14)); g.m_280509_(14 + wave, y + 25, 28 + wave, y + 28, 0xFF65B9CC); }
            // Warning lines start at y + 51, 9 pixels apart, matching the height reserved by
            // measureRowHeight.
            if (row.get("issue").getAsBoolean()) { int line = y + 51; for (var part : f_96547_.m_92923_(Component.m_237113_(warning(row)), Math.max(80, f_96543_ - 36))) { g.m_280648_(f_96547_, part, 14, line, warningColor(row)); line += 9; } }
        }
        g.m_280653_(f_96547_, Component.m_237113_(leaving ? t("正在应用并继续加载…", "Applying changes…") : dropHint()), f_96543_ / 2, f_96544_ - 56, 0xB8C3CD);
        // Widgets are drawn after the rows so buttons sit on top, and tooltips after that.
        super.m_88315_(g, mouseX, mouseY, delta);
        for (int i = first; i < Math.min(first + visible(), rows().size()); i++) {
            int y = TOP + (i - first) * rowHeight; var row = rows().get(i).getAsJsonObject();
            // The tooltip area is the top 24 pixels of a row, left of the action column; empty
            // parts are dropped by tooltipLines.
            if (mouseX >= 14 && mouseX < f_96543_ - 10 - actionWidth && mouseY >= y && mouseY < y + 24) g.m_280666_(f_96547_, tooltipLines(str(item(row), "name") + " " + str(item(row), "detail"), str(item(row), "directory"), str(row, "message")), mouseX, mouseY);
        }
        // painted is set only when no overlay is open, which gates the "shown" action in the tick.
        if (f_96541_.m_91265_() == null) painted = true;
    }
    private static List<Component> tooltipLines(String... values) { return Arrays.stream(values).filter(value -> !value.isEmpty()).map(value -> (Component) Component.m_237113_(value)).toList(); }

    /**
     * Lists remaining problems grouped by warning text, with item names under each, and unlocks
     * Continue five seconds after the screen is created.
     */
    private static final class FailureConfirmation extends Screen {
        private final DownloadScreen parent; private record Line(FormattedCharSequence text, int color) {}
        private final long unlock = System.nanoTime() + 5_000_000_000L; private final List<Line> lines = new ArrayList<>(); private int first; private Button proceed;
        FailureConfirmation(DownloadScreen parent) { super(Component.m_237113_(parent.t("仍有下载问题，确定继续吗？", "Continue with these download problems?"))); this.parent = parent; }
        @Override protected void m_7856_() {
            lines.clear();
            var groups = new LinkedHashMap<String, List<String>>();
            for (var entry : parent.rows()) {
                var row = entry.getAsJsonObject();
                // Rows with the same warning text share one group, and insertion order keeps the
                // first-seen order of groups.
                if (row.get("issue").getAsBoolean()) groups.computeIfAbsent(parent.warning(row), ignored -> new ArrayList<>()).add(DownloadScreen.str(DownloadScreen.item(row), "name"));
            }
            for (var group : groups.entrySet()) {
                // The first row with this warning supplies the group's heading colour.
                var row = parent.rows().asList().stream().map(JsonElement::getAsJsonObject).filter(item -> parent.warning(item).equals(group.getKey())).findFirst().orElseThrow();
                for (var line : f_96547_.m_92923_(Component.m_237113_(group.getKey()), f_96543_ - 46)) lines.add(new Line(line, DownloadScreen.warningColor(row)));
                for (var line : f_96547_.m_92923_(Component.m_237113_(String.join(", ", group.getValue())), f_96543_ - 46)) lines.add(new Line(line, 0xC8CED6));
            }
            // Early clicks are ignored; otherwise the parent is shown again before finish hands
            // control to the controller.
            proceed = m_142416_(Button.m_253074_(Component.m_237113_(parent.t("继续", "Continue")), b -> { if (System.nanoTime() < unlock) return; f_96541_.m_91152_(parent); parent.finish(); }).m_252987_(f_96543_ / 2 - 104, f_96544_ - 30, 100, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(parent.t("返回", "Back")), b -> m_7379_()).m_252987_(f_96543_ / 2 + 4, f_96544_ - 30, 100, 20).m_253136_());
            // The tick is run once here so the countdown label and enabled state are right from
            // the first frame.
            m_86600_();
        }
        /**
         * Rounds the remaining time up: 4.2 s left shows 5, and only at or past the deadline does
         * it show nothing and enable Continue.
         */
        @Override public void m_86600_() { long seconds = Math.max(0, (unlock - System.nanoTime() + 999_999_999) / 1_000_000_000); proceed.f_93623_ = seconds == 0; proceed.m_93666_(Component.m_237113_(parent.t("继续", "Continue") + (seconds == 0 ? "" : " (" + seconds + ")"))); }
        /**
         * Lines are 12 pixels apart with 80 pixels kept for title and buttons, at least 1 line.
         */
        private int capacity() { return Math.max(1, (f_96544_ - 80) / (9 + 3)); }
        /**
         * The scroll limit is lines - capacity, floored at 0 so short lists never move.
         */
        @Override public boolean m_6050_(double x, double y, double amount) { first = Math.max(0, Math.min(Math.max(0, lines.size() - capacity()), first + (amount > 0 ? -1 : 1))); return true; }
        @Override public void m_7379_() { f_96541_.m_91152_(parent); }
        @Override public void m_88315_(GuiGraphics g, int x, int y, float f) { m_280273_(g); g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, 0xFFFFFF); for (int i = first; i < Math.min(lines.size(), first + capacity()); i++) { var line = lines.get(i); g.m_280648_(f_96547_, line.text(), 20, 36 + (i - first) * (9 + 3), line.color()); } super.m_88315_(g, x, y, f); }
    }

    /**
     * Pages through all manual links of one item, one 22-pixel slot per link, with Back and
     * optional arrows.
     */
    private static final class Links extends Screen {
        private final DownloadScreen parent; private final JsonObject item; private int first;
        Links(DownloadScreen parent, JsonObject item) { super(Component.m_237113_(parent.t("手动下载地址", "Manual download links"))); this.parent = parent; this.item = item; }
        /**
         * 83 pixels are kept for title, hint and bottom buttons; at least one link is always
         * shown.
         */
        private int capacity() { return Math.max(1, (f_96544_ - 83) / 22); }
        @Override protected void m_7856_() {
            var urls = item.getAsJsonArray("manualLinks");
            for (int i = first; i < Math.min(urls.size(), first + capacity()); i++) {
                var page = urls.get(i).getAsJsonObject(); var url = str(page, "url"); var label = parent.pageLabel(page, f_96543_ - 38); var open = m_142416_(Button.m_253074_(label, b -> m_5561_(label.m_7383_())).m_252987_(14, 45 + (i - first) * 22, f_96543_ - 28, 20).m_253136_());
                open.m_257544_(Tooltip.m_257550_(Component.m_237113_(url)));
            }
            m_142416_(Button.m_253074_(Component.m_237113_(parent.t("返回", "Back")), b -> m_7379_()).m_252987_(f_96543_ / 2 - 45, f_96544_ - 28, 90, 20).m_253136_());
            if (urls.size() > capacity()) { m_142416_(Button.m_253074_(Component.m_237113_("↑"), b -> scroll(-1)).m_252987_(f_96543_ / 2 - 68, f_96544_ - 28, 20, 20).m_253136_()).f_93623_ = first > 0; m_142416_(Button.m_253074_(Component.m_237113_("↓"), b -> scroll(1)).m_252987_(f_96543_ / 2 + 48, f_96544_ - 28, 20, 20).m_253136_()).f_93623_ = first + capacity() < urls.size(); }
        }
        /**
         * Same clamping as the parent's scroll, applied to the link count.
         */
        private void scroll(int delta) { first = Math.max(0, Math.min(first + delta, item.getAsJsonArray("manualLinks").size() - capacity())); m_232761_(); }
        @Override public boolean m_6050_(double x, double y, double amount) { scroll(amount > 0 ? -1 : 1); return true; }
        /**
         * The parent is shown again first, then receives the files, so its command path handles
         * them.
         */
        @Override public void m_7400_(List<Path> files) { f_96541_.m_91152_(parent); parent.m_7400_(files); }
        @Override public void m_7379_() { f_96541_.m_91152_(parent); }
        @Override public void m_88315_(GuiGraphics g, int x, int y, float f) { m_280273_(g); g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0xFFFFFF); g.m_280488_(f_96547_, f_96547_.m_92834_(parent.dropHint(), f_96543_ - 28), 14, 28, 0xB7CBD7); super.m_88315_(g, x, y, f); }
    }
}
