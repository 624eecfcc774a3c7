/*
 * Builder colours reach a platform ProgressBar shown without a title on a transparent window, in
 * place of the library's own spinner drawing.
 */
package cc.cloudist.acplibrary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Stand-in for ACProgressFlower, a progress dialog: a spinner in themeColor on a box of
 * fadeColor. The platform spinner always turns clockwise, so direction is taken but not used.
 */
public class ACProgressFlower extends android.app.Dialog {

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar spinner = new ProgressBar(builder.context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(builder.themeColor));
        spinner.setBackgroundColor(builder.fadeColor);
        spinner.setPadding(40, 40, 40, 40);
        setContentView(spinner);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static class Builder {

        private final Context context;

        private int themeColor = Color.WHITE;

        private int fadeColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
