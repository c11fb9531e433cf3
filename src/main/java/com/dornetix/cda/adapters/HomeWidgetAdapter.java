package com.dornetix.cda.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.LastUserMeetingDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe adapter per la visualizzazione nella home dei widget.
 *
 * @param <T> Tipo di lista di oggetti da passare al widget: Meeting, Attachment.
 * @see CdaWidgetView per il componente visuale.
 */
public class HomeWidgetAdapter<T> extends RecyclerView.Adapter<HomeWidgetAdapter<T>.ItemHolder> {

    private Context context;
    /**
     * Lista di elementi da presentare nel controllo grafico.
     */
    private ArrayList<CdaWidgetView.WidgetItem> items;
    /**
     * Metodo che indica se visualizzare o meno l'icona dei ticket per alcuni elementi della lista.
     */
    private boolean attachmentMode = false;
    /**
     * Metodo che indica quale tipo di lista è stata presentata dal controllo.
     */
    private CdaWidgetView.WidgetType listType;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final PublishSubject<CdaWidgetView.WidgetItem> clickSubject = PublishSubject.create();

    private static final String TAG = "a1";

    /**
     * Metodo per instanziare un adapter.
     *
     * @param context  Contesto in cui l'adapter è usato.
     * @param listType Metodo che indica quale tipo di lista è stata presentata dal controllo.
     */
    public HomeWidgetAdapter(Context context, CdaWidgetView.WidgetType listType) {
        this.context = context;
        this.listType = listType;
        this.items = new ArrayList<>();
        List<T> listItems = loadItems();
        if (listItems != null && !listItems.isEmpty()) {
            this.attachmentMode = (listItems.get(0) instanceof Attachment);
            addItems(listItems);
        }
        Log.i(TAG, "Elementi formattati: " + this.items.size());
    }

    /**
     * Metodo per trasferire gli elementi della lista ricevuta nella lista degli elementi della classe.
     *
     * @param listItems La lista di cui prendere gli elementi.
     */
    @SuppressWarnings("unchecked")
    private void addItems(List<T> listItems) {
        try {
            for (CdaWidgetView.WidgetItem w : (List<CdaWidgetView.WidgetItem>) listItems) {
                this.items.add(w);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error creatin item list: " + ex.getMessage());
        }
    }

    /**
     * Metodo per caricare la lista di item per il widget in base al tipo.
     *
     * @return Una lista di item del tipo richiesto dal widget.
     */
    private List<T> loadItems() {
        switch (listType) {
            case MEETING_PREVIEW:
                return (List<T>) MeetingDataSource.getPreviewMeeting();
            case MEETING_PAST:
                return (List<T>) LastUserMeetingDataSource.getAllLastUserMeeting(App.getInstance().state.currentCompany);
            case LAST_DOC:
                return (List<T>) AttachmentDataSource.getPrincipalLastAttachments(App.getInstance().state.currentCompany);
            default:
                return null;
        }
    }

    /**
     * Metodo richiamato al click su una riga, gestito dal controller grafico.
     *
     * @param item I dati corrispondeti all'item premuto.
     * @param v    La vista che ha determinato l'evento.
     */
    private void onItemClick(CdaWidgetView.WidgetItem item, View v) {
        this.clickSubject.onNext(item);
    }

    public io.reactivex.rxjava3.core.Observable<CdaWidgetView.WidgetItem> getClickSubject() {
        return clickSubject;
    }

    /**
     * Metodo per calcolare il numero di item nella lista.
     *
     * @return Il numero di oggetti nella lista.
     */
    public int countItems() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return App.getInstance().isTablet() ? 5 : this.items.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Se la posizione corrente è maggiore della dimensione della lista
        // dell'artefatto, il widget dovrà essere invisibile, in pratica vuoto.
        if (position >= this.items.size()) {
            holder.rowView.setVisibility(View.INVISIBLE);
            return;
        }
        holder.rowView.setVisibility(View.VISIBLE);
        CdaWidgetView.WidgetItem item = this.items.get(position);
        holder.item = item;
        holder.iconView.setImageResource(item.getIdIcon());
        // Sacamazzata per far vedere che abbiamo un titolo troppo lungo:
        // lasciamo i primi n caratteri e mettiamo i suspension point.
        if (item.getTitle().length() > 40) {
            String suffix = item.getTitle().substring(0, 40) + "...";
            holder.titleView.setText(suffix);
        } else
            holder.titleView.setText(item.getTitle());
        holder.descriptionView.setVisibility(item.getDesctiption().isEmpty() ? View.GONE : View.VISIBLE);
        if (!item.getDesctiption().isEmpty())
            holder.descriptionView.setText(item.getDesctiption());
        if (item.getDate() != null) {
            holder.dateView.setText(this.dateFormat.format(item.getDate()));
            holder.timeView.setText(this.timeFormat.format(item.getDate()));
        } else {
            holder.dateView.setText("");
            holder.timeView.setText("");
        }
        holder.starIcon.setVisibility(this.attachmentMode ? View.VISIBLE : View.GONE);
        holder.lockIcon.setVisibility(this.attachmentMode ? View.VISIBLE : View.GONE);
        holder.dotIcon.setVisibility(this.attachmentMode ? View.VISIBLE : View.GONE);
        holder.newsIcon.setVisibility(View.GONE);
        if (item.getOtherInfo() != null) {
            try {
                JSONObject json = new JSONObject(item.getOtherInfo());
                if (this.attachmentMode) {
                    holder.starIcon.setVisibility(json.getBoolean("Star") ? View.VISIBLE : View.GONE);
                    holder.lockIcon.setVisibility(json.getBoolean("Lock") ? View.VISIBLE : View.GONE);
                    holder.dotIcon.setBackground(ContextCompat.getDrawable(this.context, json.getInt("DotID")));
                    holder.dotIcon.invalidate();
                }
                holder.newsIcon.setVisibility(json.getBoolean("NewFeed") ? View.VISIBLE : View.GONE);
                ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());
            } catch (JSONException e) {
                Log.e(Attachment.class.getSimpleName(), "Errore parsing JSON: " + e.getMessage());
            }
            holder.rowView.refreshDrawableState();
        }
        // Evento di click
        holder.rowView.setOnClickListener(v -> onItemClick(item, v));
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return App.getInstance().isTablet() ?
                this.new ItemHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_widget_home, parent, false)) :
                this.new ItemHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_widget_home_smartphone, parent, false));
    }

    /**
     * Classe item holder utilizzata per passare e visualizzare gli elementi nella vista.
     * Questa classe rappresenta la singola riga nel controllo.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * Vista dell'item.
         */
        View rowView;
        /**
         * Visualizzatore dell'icona da mostrare.
         */
        ImageView iconView;
        /**
         * Visualizzatore titolo dell'elemento.
         */
        TextView titleView;
        /**
         * Visualizzatore della descrizione dell'elemento.
         */
        TextView descriptionView;
        /**
         * Visualizzatore della data dell'elemento.
         */
        TextView dateView;
        /**
         * Visualizzatore dell'ora dell'elemento.
         */
        TextView timeView;
        /**
         * Vista per l'icona del lucchetto, visibile solo nel caso di ticket.
         */
        View lockIcon;
        /**
         * Vista per l'icona della stella, visibile solo nel caso di ticket.
         */
        View starIcon;
        /**
         * Vista per l'icona del punto.
         */
        View dotIcon;
        /**
         * Vista per l'icona della notifica nel caso di notizie ed eventi.
         */
        ImageView newsIcon;
        /**
         * Item della classe Model da mostrare.
         */
        CdaWidgetView.WidgetItem item;

        ItemHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            this.iconView = itemView.findViewById(R.id.adapterWidgetIcon);
            // Icone ticket
            this.lockIcon = itemView.findViewById(R.id.adapterWidgetImageLock);
            this.starIcon = itemView.findViewById(R.id.adapterWidgetImageStar);
            this.dotIcon = itemView.findViewById(R.id.adapterWidgetImageDot);
            // Icona notizie ed eventi
            this.newsIcon = itemView.findViewById(R.id.ivWidgetNews);
            // Etichette di testo
            this.titleView = itemView.findViewById(R.id.adapterWidgetTitle);
            this.descriptionView = itemView.findViewById(R.id.adapterWidgetDescr);
            this.dateView = itemView.findViewById(R.id.adapterWidgetDate);
            this.timeView = itemView.findViewById(R.id.adapterWidgetTime);
        }
    }
}
