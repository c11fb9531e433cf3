package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.AttachmentSignatureInfo;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Classe adapter per le firme dei partecipanti.
 */
public class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.SignatureViewHolder> {
    /**
     * Lista di firme da visualizzare.
     *
     * @see AttachmentSignatureInfo
     */
    private List<AttachmentSignatureInfo> signatures;
    /**
     * Formattatore della data di firma.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Contesto in cui viene usato il controllo grafico.
     */
    private Context context;

    /**
     * @param context    Contesto su cui usare l'adapter.
     * @param signatures La lista di elementi da visualizzare.
     */
    public SignatureAdapter(Context context, List<AttachmentSignatureInfo> signatures) {
        this.context = context;
        this.signatures = signatures;
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", LocaleManager.locale);
    }

    @Override
    public void onBindViewHolder(SignatureViewHolder holder, int position) {
        AttachmentSignatureInfo currentSignature = this.signatures.get(position);
        if (currentSignature != null) {
            Principal principal = PrincipalDataSource.getPrincipalById(currentSignature.PID);
            if (principal != null) {
                PrincipalPicture ppid = PrincipalPictureDataSource.getPrincipalPictureById(principal.ppid);
                if (ppid != null)
                    holder.photoView.setImageBitmap(ImageUtils.decodeByteArrayToBitmap(ppid.b64Image));
                holder.nameView.setText(principal.firstName + " " + principal.lastName);
                holder.intentView.setText(String.format("Motivazione: %s", currentSignature.intentAttachemnt));
                if (currentSignature.signed) {
                    holder.dateView.setText(this.dateFormat.format(currentSignature.signDate));
                    holder.dateView.setVisibility(View.VISIBLE);
                } else
                    holder.dateView.setVisibility(View.INVISIBLE);
            }
            holder.signedIcon.setImageResource(currentSignature.signed ? R.mipmap.ic_check : R.mipmap.ic_refuse);
        }
    }

    @Override
    public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inizializziamo la vista che rappresenterà la singola riga
        View v = LayoutInflater.from(context).inflate(R.layout.item_user_signature, parent, false);
        // Passiamo la vista al Holder
        return new SignatureViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.signatures != null ? this.signatures.size() : 0;
    }

    /**
     * Classe Holder da usare nella visualizzazione
     * degli item della lista.
     */
    public class SignatureViewHolder extends RecyclerView.ViewHolder {

        public View itemView;

        /**
         * Vista dell'immagine del partecipante.
         */
        public ImageView photoView;
        /**
         * Visualizzatore del nome del partecipante.
         */
        public CDATextView nameView;
        /**
         * Visualizzatore dell'intenzione in riferimento alla firma.
         */
        public CDATextView intentView;
        /**
         * Visualizzatore della data di firma.
         */
        public CDATextView dateView;
        /**
         * Visualizzatore dell'icona di firma.
         */
        public ImageView signedIcon;

        /**
         * Metodo di costruzione del Holder.
         *
         * @param itemView La vista da presentare.
         */
        public SignatureViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.photoView = itemView.findViewById(R.id.ivPPIDUserSignature);
            this.nameView = itemView.findViewById(R.id.tvLabelNameUserSignature);
            this.intentView = itemView.findViewById(R.id.tvLabelIntentUserSignature);
            this.dateView = itemView.findViewById(R.id.tvLabelDateUserSignature);
            this.signedIcon = itemView.findViewById(R.id.ivSignedIconUserSignature);
        }
    }
}
