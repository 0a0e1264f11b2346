package net.lanvovel.fruitbasket;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f040006;

        public static int ic_launcher_monochrome = 0x7f040007;

        public static int icon_cherry = 0x7f040008;

        public static int icon_coconut = 0x7f040009;

        public static int icon_crabapple = 0x7f04000a;

        public static int icon_durian = 0x7f04000b;

        public static int icon_fig = 0x7f04000c;

        public static int icon_kiwi = 0x7f04000d;

        public static int icon_kumquat = 0x7f04000e;

        public static int icon_mangosteen = 0x7f04000f;

        public static int icon_mulberry = 0x7f040010;

        public static int icon_olive = 0x7f040011;

        public static int icon_pear = 0x7f040012;

        public static int icon_plum = 0x7f040013;

        public static int icon_starfruit = 0x7f040014;

        public static int icon_strawberry = 0x7f040015;

        public static int lockup = 0x7f040016;

        public static int lockup_night = 0x7f040017;

        public static int sprite_cherry = 0x7f040025;

        public static int sprite_coconut = 0x7f040026;

        public static int sprite_crabapple = 0x7f040027;

        public static int sprite_crabapple_night = 0x7f040028;

        public static int sprite_durian = 0x7f040029;

        public static int sprite_fig = 0x7f04002a;

        public static int sprite_kiwi = 0x7f04002b;

        public static int sprite_kumquat = 0x7f04002c;

        public static int sprite_kumquat_night = 0x7f04002d;

        public static int sprite_mulberry = 0x7f04002e;

        public static int sprite_mulberry_night = 0x7f04002f;

        public static int sprite_olive = 0x7f040030;

        public static int sprite_olive_night = 0x7f040031;

        public static int sprite_pear = 0x7f040032;

        public static int sprite_pear_night = 0x7f040033;

        public static int sprite_plum = 0x7f040034;

        public static int sprite_starfruit = 0x7f040035;

        public static int sprite_starfruit_night = 0x7f040036;

        public static int sprite_strawberry = 0x7f040037;

        public static int sprite_strawberry_night = 0x7f040038;
    }

    public static final class font {
        private font() {}

        public static int archivo_variable = 0x7f050000;

        public static int ibm_plex_mono_medium = 0x7f050001;

        public static int ibm_plex_mono_regular = 0x7f050002;

        public static int silkscreen_bold = 0x7f050003;

        public static int silkscreen_regular = 0x7f050004;

        public static int source_serif4_variable = 0x7f050005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;
    }
}
