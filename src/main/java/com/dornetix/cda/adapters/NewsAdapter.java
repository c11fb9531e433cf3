/*
 * Binds a list of News into RecyclerView rows with a header, long description, unread dot,
 * optional coloured type badge, validity date, icon and a separator between rows. A row tap emits
 * the whole News object through a PublishSubject exposed by getNewsClicks, leaving the caller to
 * decide what to open. The showTypeLabels flag, fixed at construction, decides whether the badge
 * is shown; infoType picks the badge text and colour and, separately, the icon, which is set
 * whatever the flag says.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.News;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    /**
     * Emits the tapped News object itself rather than an id; only subscribers present at the time
     * of the tap receive it.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<News> newsClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private Context context;
    private List<News> news;
    private boolean showTypeLabels;

    public NewsAdapter(Context context, List<News> news, boolean showTypeLabels) {
        super();
        this.context = context;
        this.news = news;
        this.showTypeLabels = showTypeLabels;
    }

    private void onNewsClicked(final News news, final View view) {
        this.newsClicks.onNext(news);
    }

    public io.reactivex.rxjava3.core.Observable<News> getNewsClicks() {
        return this.newsClicks;
    }

    @Override
    public void onBindViewHolder(NewsHolder holder, int position) {
        final News news = this.news.get(position);
        holder.root.setOnClickListener(view -> onNewsClicked(news, view));
        holder.header.setText(news.shortDescr);

        // Refreshed on every bind: unread items show the dot, read ones hide it, so a recycled row
        // never keeps an old dot.
        holder.unreadDot.setVisibility(news.isRead ? View.GONE : View.VISIBLE );

        // Forced visible on every bind, so the description always shows whatever longDescr holds.
        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(news.longDescr);

        if (this.showTypeLabels) {
            holder.type.setVisibility(View.VISIBLE);
            // Values 1 to 5 each choose their own label string and rounded background; any other
            // value, including 0 or negatives, gets the generic label and background.
            switch (news.infoType) {
                case 1:
                    holder.type.setText(this.context.getString(R.string.label_priority));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_priority));
                    break;
                case 2:
                    holder.type.setText(this.context.getString(R.string.label_gen_doc));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_gen_doc));
                    break;
                case 3:
                    holder.type.setText(this.context.getString(R.string.label_meeting));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_meeting));
                    break;
                case 4:
                    holder.type.setText(this.context.getString(R.string.label_users));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_users));
                    break;
                case 5:
                    holder.type.setText(this.context.getString(R.string.label_system));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_system));
                    break;
                default:
                    holder.type.setText(this.context.getString(R.string.label_generic));
                    holder.type.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_news_generic));
                    break;
            }
        } else {
            // With labels off the badge is just hidden; its old text and background stay but are
            // not seen.
            holder.type.setVisibility(View.GONE);
        }

        if (news.validityDate != null) {
            // A new formatter per bound row, using the app locale, gives year-month-day; a null
            // validityDate clears the text so a recycled row shows no stale date.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);
            holder.date.setText(sdf.format(news.validityDate));
        } else {
            holder.date.setText("");
        }

        // Only infoType 1 gets the high-priority icon; every other value, including 2 to 5 which
        // have their own badges, uses the generic icon.
        if (news.infoType != 1) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(this.context, R.mipmap.new_generic));
        } else {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(this.context, R.mipmap.high_priority));
        }

        // The separator is hidden only on the last row: with 3 items, positions 0 and 1 show it,
        // and position 2 hides it because 3 equals 2 + 1.
        holder.separator.setVisibility(this.news.size() != (position + 1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows instead of failing.
        return this.news != null ? this.news.size() : 0;
    }

    @Override
    public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.adapter_news, parent, false);
        return new NewsHolder(view);
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    class NewsHolder extends RecyclerView.ViewHolder {

        private View root, separator, unreadDot;
        private TextView header, description, date, type;
        private ImageView icon;

        NewsHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.header = itemView.findViewById(R.id.tvNewsHeaderR);
            this.unreadDot = itemView.findViewById(R.id.adapterNewsDotNewsUnread);
            this.description = itemView.findViewById(R.id.tvNewsDescription);
            this.type = itemView.findViewById(R.id.tvNewsType);
            this.date = itemView.findViewById(R.id.tvNewsDate);
            this.icon = itemView.findViewById(R.id.ivNewsIcon);
            this.separator = itemView.findViewById(R.id.vNewsSeparator);
        }
    }
}
