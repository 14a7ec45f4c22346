package com.telbevik.jassmanaknewsongs;

/** The largest bitmap the hardware canvas draws, recorded by MaxTextureSizeLinearLayout; 0 until then. */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
