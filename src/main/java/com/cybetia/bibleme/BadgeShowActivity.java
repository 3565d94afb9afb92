/*
 * Shows an "achievement unlocked" banner for the badge described in the launching Intent, then
 * closes itself. onCreate quits at once when overlays can't be drawn. Otherwise it reads the
 * title, subtitle and badge-code extras and builds an AchievementUnlocked banner. The banner's
 * icon comes from getIcon, which stacks a tier circle under either a bitmap icon or the code
 * rendered as text by getNumberBitMap; both read the badgeIndexStr field that onCreate sets first.
 */
package com.cybetia.bibleme;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import customadapters.BadgeRecycler;

import customclasses.AchievementUnlocked;

public class BadgeShowActivity extends Activity {

    /**
     * Intent extra keys. BADGE_ICON must hold a non-empty string, since getIcon takes its first
     * character without a check.
     */
    public static String BADGE_TITLE = "BADGE_TITLE";
    public static String BADGE_SUBTITLE = "BADGE_SUBTITLE";
    public static String BADGE_ICON = "BADGE_ICON";

    String badgeIndexStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and later without overlay permission the activity ends without showing
        // anything; older versions always pass.
        if (!checkDrawPermission()) {
            finish();
            return;
        }
        String badgeUnlocked = getResources().getString(R.string.badge_unlocked);
        String title = getIntent().getStringExtra(BADGE_TITLE);
        String subTitle = getIntent().getStringExtra(BADGE_SUBTITLE);
        badgeIndexStr = getIntent().getStringExtra(BADGE_ICON);

        AchievementUnlocked achievementUnlocked = new AchievementUnlocked(this)
                .setTitle(title)
                .setTitle(badgeUnlocked)
                .setSubTitle(subTitle)
                .setBackgroundColor(ContextCompat.getColor(this, R.color.badgeBackground))
                .setTitleColor(ContextCompat.getColor(this, R.color.white))
                .setSubtitleColor(ContextCompat.getColor(this, R.color.white))
                .alignTop(false)
                .setIcon(getIcon())
                .build();
        achievementUnlocked.show();
        // Only the destroy callback acts: it finishes the activity once a banner that was actually
        // shown goes away.
        achievementUnlocked.setAchievementListener(new AchievementUnlocked.achievementListener() {
            @Override
            public void onAchievementBeingDestroyed(AchievementUnlocked achievementUnlocked, boolean isShown) {
                if(isShown)
                    finish();
            }

            @Override
            public void onAchievementBeingCreated(AchievementUnlocked achievementUnlocked, boolean isShown) {

            }

            @Override
            public void onAchievementExpanding(AchievementUnlocked achievementUnlocked, boolean isShown) {

            }

            @Override
            public void onAchievementShrinking(AchievementUnlocked achievementUnlocked, boolean isShown) {

            }
        });
    }

    private boolean checkDrawPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!Settings.canDrawOverlays(this))
                return false;
        }
        return true;
    }

    private Drawable getIcon(){

        int iconResourceId = 0;
        int index = 0;
        // A code of "x" plus a number picks a drawable through BadgeRecycler; any other code must
        // parse whole as an int, or parseInt throws. For example, "x3" gives index 3 and
        // vctr_circle_ic, since 3 < 7.
        boolean vectorBadge = badgeIndexStr.substring(0, 1).equals("x");
        if (vectorBadge) {
            index = Integer.parseInt(badgeIndexStr.substring(1));
            iconResourceId = BadgeRecycler.getIconResource(index);
        } else {
            index = Integer.parseInt(badgeIndexStr);
        }

        int circleId;
        if (vectorBadge) {
            circleId = index < 7 ? R.drawable.vctr_circle_ic : R.drawable.vctr_circle_ic_2;

        } else {
            // Plain numbers choose a circle by tier. For example, "120" is above 50 and at most
            // 500, so it gets vctr_circle_2; values above 10000 get vctr_circle_unreal, and
            // negatives fall in the first tier.
            if (index <= 50) {
                circleId = R.drawable.vctr_circle_1;
            } else if (index <= 500) {
                circleId = R.drawable.vctr_circle_2;
            } else if (index <= 10000) {
                circleId = R.drawable.vctr_circle_3;
            } else {
                circleId = R.drawable.vctr_circle_unreal;
            }
        }

        BitmapDrawable iconBMD = null;
        if (vectorBadge) {
            // The cast expects a bitmap drawable resource, which is scaled to a
            // badge_card_icon_size square.
            Bitmap iconBM = ((BitmapDrawable) ContextCompat.getDrawable(this, iconResourceId)).getBitmap();

            iconBMD = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(iconBM,
                    (int) getResources().getDimension(R.dimen.badge_card_icon_size),
                    (int) getResources().getDimension(R.dimen.badge_card_icon_size), true));
            iconBMD.setGravity(Gravity.CENTER);

        } else {
           iconBMD = getNumberBitMap();
        }

        Drawable circle = ContextCompat.getDrawable(this, circleId);
        // Layer 0 is drawn first, so the icon sits over the circle; CENTER gravity keeps the icon
        // at its own size inside the circle's bounds.
        Drawable[] layers = new Drawable[2];
        layers[0] = circle;

        layers[1] = iconBMD;
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    private BitmapDrawable getNumberBitMap() {


        TextView textView = new TextView(this);
        // The TextView never joins a window, so layout() sets its square size by hand; without
        // that, its width and height stay 0 and createBitmap throws.
        textView.layout(0, 0, (int) getResources().getDimension(R.dimen.badge_text_size),
                (int)getResources().getDimension(R.dimen.badge_text_size));
        textView.setText(badgeIndexStr);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
        textView.setGravity(Gravity.CENTER);
        // Top padding of a third-ish of the size pushes the text down; a 65 px size gives 20 px.
        textView.setPadding(0, (int) (getResources().getDimension(R.dimen.badge_text_size) / 3.25), 0, 0);

        // Drawing the view onto a canvas backed by this bitmap captures the text as pixels.
        Bitmap bitmap = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        textView.draw(c);

        BitmapDrawable numberBDM = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap,
                (int) getResources().getDimension(R.dimen.badge_text_size),
                (int) getResources().getDimension(R.dimen.badge_text_size), true));
        numberBDM.setGravity(Gravity.CENTER);

        return numberBDM;
    }
}
