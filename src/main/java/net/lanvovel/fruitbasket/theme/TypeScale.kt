/*
 * Defines a fixed set of named TypeToken values, grouped under four FontFamilyToken families:
 * DISPLAY, SERIF, MONO and PIXEL. Each token is built once, when TypeScale is first touched, and
 * every reader then shares that one instance, so editing a value here changes each place that uses
 * it. Within a family, tokens differ mostly in the second, third and weight arguments, with
 * uppercase, tracking and widthAxis set by named argument.
 */
package net.lanvovel.fruitbasket.theme

/** The named text styles — one token per (role, size). */
object TypeScale {
    // ── DISPLAY ────────────────────────────────────────────────────────────────
    val titleXl =
        TypeToken(FontFamilyToken.DISPLAY, 40f, 0.98f, 800, uppercase = true, widthAxis = 72f)
    /**
     * Display headings share weight 800, uppercase true and widthAxis 72, where every other token
     * uses 100.
     */
    val titleL =
        TypeToken(FontFamilyToken.DISPLAY, 38f, 1f, 800, uppercase = true, widthAxis = 72f)
    /**
     * titleM through nameXs change only the second and third arguments; family, weight 800,
     * uppercase and widthAxis 72 stay fixed.
     */
    val titleM =
        TypeToken(FontFamilyToken.DISPLAY, 30f, 1f, 800, uppercase = true, widthAxis = 72f)
    val nameL =
        TypeToken(FontFamilyToken.DISPLAY, 26f, 1f, 800, uppercase = true, widthAxis = 72f)
    val nameM =
        TypeToken(FontFamilyToken.DISPLAY, 22f, 1f, 800, uppercase = true, widthAxis = 72f)
    /**
     * nameS and coverTitle are the only display headings with 1.05 as the third argument; the rest
     * use 1, or 0.98 for titleXl.
     */
    val nameS =
        TypeToken(FontFamilyToken.DISPLAY, 18f, 1.05f, 800, uppercase = true, widthAxis = 72f)
    val coverTitle =
        TypeToken(FontFamilyToken.DISPLAY, 16f, 1.05f, 800, uppercase = true, widthAxis = 72f)
    /**
     * nameXs matches section and nav at 13 in the second argument, so these three differ only in
     * the third argument, weight, tracking and widthAxis.
     */
    val nameXs =
        TypeToken(FontFamilyToken.DISPLAY, 13f, 1f, 800, uppercase = true, widthAxis = 72f)
    /**
     * The display labels from here drop to weight 700, add tracking and raise widthAxis to 100,
     * while keeping uppercase true.
     */
    val section =
        TypeToken(
            FontFamilyToken.DISPLAY,
            13f,
            1.2f,
            700,
            tracking = 0.18f,
            uppercase = true,
            widthAxis = 100f,
        )
    /**
     * nav repeats section except for tracking, 0.16 against 0.18.
     */
    val nav =
        TypeToken(
            FontFamilyToken.DISPLAY,
            13f,
            1.2f,
            700,
            tracking = 0.16f,
            uppercase = true,
            widthAxis = 100f,
        )
    /**
     * eyebrow, fieldLabel and cardNumber step the second argument down from 12 through 11 to 10.5
     * while keeping 1.2 as the third.
     */
    val eyebrow =
        TypeToken(
            FontFamilyToken.DISPLAY,
            12f,
            1.2f,
            700,
            tracking = 0.16f,
            uppercase = true,
            widthAxis = 100f,
        )
    val fieldLabel =
        TypeToken(
            FontFamilyToken.DISPLAY,
            11f,
            1.2f,
            700,
            tracking = 0.16f,
            uppercase = true,
            widthAxis = 100f,
        )
    /**
     * cardNumber is the only token with a fractional second argument and the only one with
     * tracking 0.12.
     */
    val cardNumber =
        TypeToken(
            FontFamilyToken.DISPLAY,
            10.5f,
            1.2f,
            700,
            tracking = 0.12f,
            uppercase = true,
            widthAxis = 100f,
        )
    /**
     * Buttons are the first display tokens with uppercase false; weight falls to 600 at 15 and
     * below.
     */
    val buttonXl =
        TypeToken(FontFamilyToken.DISPLAY, 18f, 1f, 700, uppercase = false, widthAxis = 100f)
    val buttonL =
        TypeToken(FontFamilyToken.DISPLAY, 16f, 1f, 700, uppercase = false, widthAxis = 100f)
    val buttonM =
        TypeToken(FontFamilyToken.DISPLAY, 15f, 1f, 600, uppercase = false, widthAxis = 100f)
    val buttonS =
        TypeToken(FontFamilyToken.DISPLAY, 13f, 1f, 600, uppercase = false, widthAxis = 100f)
    /**
     * ui and find are the first display tokens at weight 400, and they take larger third arguments
     * than the buttons, 1.4 and 1.3 against 1.
     */
    val ui =
        TypeToken(FontFamilyToken.DISPLAY, 14f, 1.4f, 400, uppercase = false, widthAxis = 100f)
    val find =
        TypeToken(FontFamilyToken.DISPLAY, 15f, 1.3f, 400, uppercase = false, widthAxis = 100f)

    // ── SERIF ──────────────────────────────────────────────────────────────────
    val body =
        TypeToken(FontFamilyToken.SERIF, 16f, 1.5f, 400, uppercase = false, widthAxis = 100f)
    /**
     * bodyS shares body's family and weight but lowers the second argument from 16 to 15 and the
     * third from 1.5 to 1.45.
     */
    val bodyS =
        TypeToken(FontFamilyToken.SERIF, 15f, 1.45f, 400, uppercase = false, widthAxis = 100f)

    // ── MONO ───────────────────────────────────────────────────────────────────
    val data =
        TypeToken(FontFamilyToken.MONO, 13f, 1.45f, 400, uppercase = false, widthAxis = 100f)
    /**
     * dataS drops the second argument from 13 to 12 and the third from 1.45 to 1.3 relative to
     * data, at the same weight 400.
     */
    val dataS =
        TypeToken(FontFamilyToken.MONO, 12f, 1.3f, 400, uppercase = false, widthAxis = 100f)
    /**
     * 11 × 1.6364 comes to about 18.0, so the product of badge's second and third arguments lands
     * close to a whole number.
     */
    val badge =
        TypeToken(FontFamilyToken.MONO, 11f, 1.6364f, 500, uppercase = false, widthAxis = 100f)
    val coverSystem =
        TypeToken(FontFamilyToken.MONO, 10f, 1.2f, 500, uppercase = false, widthAxis = 100f)
    /**
     * key sets the third argument to 1, like the buttons; with badge and coverSystem it is one of
     * the three MONO tokens at weight 500.
     */
    val key = TypeToken(FontFamilyToken.MONO, 12f, 1f, 500, uppercase = false, widthAxis = 100f)

    // ── PIXEL ──────────────────────────────────────────────────────────────────
    val ingame = TypeToken(FontFamilyToken.PIXEL, 8f, 1f, 400, uppercase = false, widthAxis = 100f)
}
