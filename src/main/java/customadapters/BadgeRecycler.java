/*
 * Lists achievement badges as cards, reading titles, descriptions and icon codes from parallel
 * string arrays and completion flags from default shared preferences once, at construction. Each
 * bind fills a card from the arrays at its position and hands the icon code and completion flag to
 * setBadgeIcon, which picks either a number or a drawable plus a tiered background. Cards after
 * the first screenful slide in from the bottom or the top depending on scroll direction. All
 * arrays are indexed by the same position, so they must stay in matching order and be at least as
 * long as the key array that sets the count.
 */
package customadapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetia.bibleme.R;

import customclasses.BadgeHandler;
import customclasses.LocaleHandler;

import java.util.ArrayList;

public class BadgeRecycler extends RecyclerView.Adapter<BadgeRecycler.ViewHolder> {
    private Context mContext;
    private String[] badgeTitles;
    private String[] badgeDescriptions;
    /**
     * English titles, uppercased, form the preference key suffixes, so completion is stored under
     * the same keys whatever the display language.
     */
    private String[] badgeKeys;
    private String[] badgeIcons;
    private ArrayList<Boolean> badgeCompletion;
    private int cardHeight;
    /**
     * Position of the last animated card; it is -1 before any animation, so the first animated
     * bind slides in from the bottom.
     */
    private int lastPosition = -1;
    /**
     * Stays false until a position above 6 is bound, so the initial screenful of cards appears
     * without animation.
     */
    private boolean isLoaded = false;

    public BadgeRecycler(Context context) {
        mContext = context;
        badgeKeys = LocaleHandler.getLocaleArrayResource(context, "English", R.array
                .badge_titles);
        badgeTitles = context.getResources().getStringArray(R.array.badge_titles);
        badgeDescriptions = context.getResources().getStringArray(R.array.badge_descriptions);
        badgeIcons = context.getResources().getStringArray(R.array.badge_icons);
        badgeCompletion = loadBadgeCompletion();

        // With enlarged system text the card grows proportionally: a 100px dimension at font scale
        // 1.3 gives 130px, while scales up to 1.01 keep the plain dimension.
        float fontScale = context.getResources().getConfiguration().fontScale;
        if (fontScale > 1.01f) {
            cardHeight = (int) (context.getResources()
                    .getDimension(R.dimen.badge_card_height) * fontScale);
        } else {
            cardHeight = (int) context.getResources().getDimension(R.dimen.badge_card_height);
        }
    }

    private ArrayList<Boolean> loadBadgeCompletion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        ArrayList<Boolean> list = new ArrayList<>();

        String prefPrefix = BadgeHandler.BADGE_NAME_PREFIX;
        // Missing keys read as false, so a badge never earned shows as incomplete.
        for (String badgeKey : badgeKeys)
            list.add(prefs.getBoolean(prefPrefix + badgeKey.toUpperCase(), false));

        return list;
    }

    @Override
    public BadgeRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_badge, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // The height is set on every new holder, overriding the height from the card layout.
        holder.whole_view.getLayoutParams().height = cardHeight;
        return holder;
    }

    @Override
    public void onBindViewHolder(BadgeRecycler.ViewHolder holder, int position) {
        if (isLoaded) {
            // Binding a higher position than the last animated one means scrolling down, so the
            // card slides in from the bottom; otherwise it slides in from the top.
            int animationResource = (position > lastPosition) ? R.anim.slide_in_bottom : R.anim.slide_in_top;
            Animation animation = AnimationUtils.loadAnimation(mContext, animationResource);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        } else {
            if (position > 6) isLoaded = true;
        }

        holder.text_title.setText(badgeTitles[position]);
        holder.text_requirements.setText(badgeDescriptions[position]);

        setBadgeIcon(holder.text_icon, holder.icon_image, holder.icon_background, position,
                badgeCompletion.get(position));

        holder.text_complete.setText(getCompleteText(badgeCompletion.get(position)));
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running slide on a card as it leaves the window.
        holder.itemView.clearAnimation();
    }

    @Override
    public int getItemCount() {
        return badgeKeys.length;
    }

    private String getCompleteText(boolean complete) {
        return (complete) ? mContext.getString(R.string.badge_complete) :
                mContext.getString(R.string.badge_incomplete);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView never reuses a holder from one
        // position for another.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View whole_view;
        final TextView text_title;
        final TextView text_complete;
        final TextView text_requirements;
        final TextView text_icon;
        final ImageView icon_image;
        final ImageView icon_background;

        public ViewHolder(View v) {
            super(v);

            whole_view = v.findViewById(R.id.card_badge_view);
            text_title = v.findViewById(R.id.card_badge_title);
            text_complete = v.findViewById(R.id.card_badge_complete);
            text_requirements = v.findViewById(R.id.card_badge_requirement);
            text_icon = v.findViewById(R.id.card_badge_number);
            icon_image = v.findViewById(R.id.card_badge_icon);
            icon_background = v.findViewById(R.id.card_badge_icon_bg);
        }
    }

    private void setBadgeIcon(TextView badgeNumber, ImageView badgeIcon, ImageView badgeBackground, int index,
                              boolean complete) {
        // Icon codes starting with x name a drawable by the number after it, for example x3 gives
        // getIconResource(3); any other code must be a plain integer, which is shown as text.
        boolean numberIcon = !badgeIcons[index].substring(0, 1).equals("x");

        badgeNumber.setVisibility((numberIcon) ? View.VISIBLE : View.INVISIBLE);
        badgeIcon.setVisibility((numberIcon) ? View.INVISIBLE : View.VISIBLE);

        int numberValue;
        if (!numberIcon) {
            numberValue = Integer.parseInt(badgeIcons[index].substring(1));
            badgeIcon.setImageResource(getIconResource(numberValue));
        } else {
            numberValue = Integer.parseInt(badgeIcons[index]);
            badgeNumber.setText(badgeIcons[index]);
        }

        if (complete) {
            int backgroundResource;

            // Completed drawable badges use one circle below index 7 and another from 7 up;
            // completed number badges are tiered, so 120 falls in the 51 to 500 band and gets
            // vctr_circle_2.
            if (!numberIcon) {
                backgroundResource = (numberValue < 7) ? R.drawable.vctr_circle_ic : R
                        .drawable.vctr_circle_ic_2;
            } else {
                if (numberValue <= 50) backgroundResource = R.drawable.vctr_circle_1;
                else if (numberValue <= 500) backgroundResource = R.drawable.vctr_circle_2;
                else if (numberValue <= 10000) backgroundResource = R.drawable.vctr_circle_3;
                else backgroundResource = R.drawable.vctr_circle_unreal;
            }
            badgeBackground.setImageResource(backgroundResource);
        } else {
            // Incomplete badges keep their background drawable and are tinted gray instead.
            badgeBackground.setColorFilter(ContextCompat.getColor(mContext, R.color.ppGray));
        }
    }

    /**
     * Maps the number after an x icon code to a drawable; indices outside 1 to 10 return 0.
     */
    public static int getIconResource(int index) {
        int iconResource = 0;

        switch (index) {
            case 1: // Newcomer
                iconResource = R.drawable.badge_newcomer;
                break;
            case 2: // Library
                iconResource = R.drawable.badge_library;
                break;
            case 3: // Engineer
                iconResource = R.drawable.badge_engineer;
                break;
            case 4: // Current
                iconResource = R.drawable.badge_current;
                break;
            case 5: // Explorer
                iconResource = R.drawable.badge_explorer;
                break;
            case 6:
                iconResource = R.drawable.ic_favorite;
                break;
            case 7:
                iconResource = R.drawable.badge_riddler;
                break;
            case 8:
                iconResource = R.drawable.badge_ace;
                break;
            case 9: // Control
                iconResource = R.drawable.badge_control;
                break;
            case 10: // Excellence
                iconResource = R.drawable.badge_excellence;
                break;
        }

        return iconResource;
    }
}
