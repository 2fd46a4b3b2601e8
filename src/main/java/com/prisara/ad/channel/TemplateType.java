package com.prisara.ad.channel;

/**
 * Layout of a native template ad, by template code - 1. Codes 2 and 3 are the banner templates, pinned to an
 * edge; the others are centred. A code with no layout entry answers Other.
 */
public enum TemplateType {
    ImgTContent,
    ContentLImg,
    ImgLContentA,
    ImgLContentB,
    BigImgTContent,
    ContentTImg,
    Other;

    /**
     * Indexed by template code - 1. Codes 7 to 10 reuse earlier layouts, e.g. code 7 is index 6,
     * ImgTContent.
     */
    private static final TemplateType[] BY_VALUE = {
            ImgTContent, ContentLImg, ImgLContentA, ImgLContentB, BigImgTContent,
            ContentTImg, ImgTContent, ImgLContentB, BigImgTContent, ContentTImg
    };

    /**
     * value is the index, not the code; out-of-range values such as -1 or 10 give Other.
     */
    public static TemplateType fromValue(int value) {
        if (value < 0 || value >= BY_VALUE.length) {
            return Other;
        }
        return BY_VALUE[value];
    }
}
