package net.lanvovel.fruitbasket.theme

/**
 * The light ("paper") and dark ("night") hex values for each role.
 */
@Suppress("MagicNumber") // This file IS the palette: hex values here are the design system.
object Palette {
    // ── Neutrals — canvas, panel, card, text, rules ───────────────────────────
    val bg = ThemeColor(Rgba(0xF4EFE3), Rgba(0x141414))
    val panel = ThemeColor(Rgba(0xECE5D6), Rgba(0x1C1B19))
    /**
     * Card has the same values as bg in both themes, so its fill alone does not set it apart from
     * the canvas.
     */
    val card = ThemeColor(Rgba(0xF4EFE3), Rgba(0x141414))
    val ink = ThemeColor(Rgba(0x1A1A1A), Rgba(0xEDE6D6))
    val muted = ThemeColor(Rgba(0x5A5448), Rgba(0xA39D90))
    val rule = ThemeColor(Rgba(0xD5CCB9), Rgba(0x3A3733))

    // ── Accent ────────────────────────────────────────────────────────────────
    val seed = ThemeColor(Rgba(0xC8322A), Rgba(0xE5483C))
    val faded = ThemeColor(Rgba(0x6E685C), Rgba(0x8C8679))
    /**
     * Scrim is the only role with partial alpha: 42% over near-black on paper, 62% over black at
     * night.
     */
    val scrim = ThemeColor(Rgba(0x1A1A1A, 0.42f), Rgba(0x000000, 0.62f))

    // On-accent text
    val onSeed = ThemeColor(Rgba(0xF4EFE3), Rgba(0xF4EFE3))

    // Text on covers (same in both themes)
    val onCover = ThemeColor(Rgba(0xF4EFE3), Rgba(0xF4EFE3))

    // ── Sprite — pinned palette ───────────────────────────────────────────────
    val spriteCream = ThemeColor(Rgba(0xF0E8D8), Rgba(0xF0E8D8))
    /**
     * Sprite colors repeat one value in both slots, so sprites look identical in either theme.
     */
    val spriteShade = ThemeColor(Rgba(0xB8B0A0), Rgba(0xB8B0A0))
    val spriteInk = ThemeColor(Rgba(0x181818), Rgba(0x181818))
    val spriteRed = ThemeColor(Rgba(0xD03828), Rgba(0xD03828))

    // ── Cover tones — 12 fixed colors ─────────────────────────────────────────
    val cover01 = ThemeColor(Rgba(0x46604F), Rgba(0x46604F))
    val cover02 = ThemeColor(Rgba(0x3E5A7A), Rgba(0x3E5A7A))
    val cover03 = ThemeColor(Rgba(0x7A4A3A), Rgba(0x7A4A3A))
    val cover04 = ThemeColor(Rgba(0x5B4E70), Rgba(0x5B4E70))
    val cover05 = ThemeColor(Rgba(0x6E6A35), Rgba(0x6E6A35))
    val cover06 = ThemeColor(Rgba(0x2F4B57), Rgba(0x2F4B57))
    val cover07 = ThemeColor(Rgba(0x8A5A2E), Rgba(0x8A5A2E))
    val cover08 = ThemeColor(Rgba(0x6B3B47), Rgba(0x6B3B47))
    val cover09 = ThemeColor(Rgba(0x3F5E4A), Rgba(0x3F5E4A))
    val cover10 = ThemeColor(Rgba(0x4A5568), Rgba(0x4A5568))
    val cover11 = ThemeColor(Rgba(0x5E4636), Rgba(0x5E4636))
    val cover12 = ThemeColor(Rgba(0x55555A), Rgba(0x55555A))

    /**
     * Holds all twelve cover tones in numeric order; a new tone must also be added here to appear
     * in this list.
     */
    val covers: List<ThemeColor> =
        listOf(
            cover01, cover02, cover03, cover04, cover05, cover06,
            cover07, cover08, cover09, cover10, cover11, cover12,
        )
}
