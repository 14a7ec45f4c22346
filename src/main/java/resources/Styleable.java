package resources;

import com.telbevik.jassmanaknewsongs.R;

/** The app's styleables; AspectRatioImageView's attributes are ordered as its comment states. */
public class Styleable {
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
}
