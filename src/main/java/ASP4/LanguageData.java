package ASP4;

/** One language: the text pack is "/3" plus its suffix; its name is text nameTextIds[i]. */
final class LanguageData {
    static final String[] fileSuffixes = { "" };
    static final int[] nameTextIds = { 229 };
}
