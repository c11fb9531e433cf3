/*
 * Backs a company Spinner and puts a synthetic "all" entry with an empty CPID in front of the
 * given companies. The constructor inserts that entry into the caller's own list, which is also
 * the list handed to ArrayAdapter, so constructing twice on the same list adds two such entries.
 * getView inflates the compact "selected" layout for the closed spinner, and getDropDownView
 * inflates the row layout for the open list. Neither reuses convertView, so each call inflates a
 * new view.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dornetix.cda.Models.Company;
import com.dornetix.cda3.R;

import java.util.List;

public class CompanySpinnerAdapter extends ArrayAdapter<Company> {

    private Context context;
    private List<Company> companies;

    public CompanySpinnerAdapter(Context context, int resourceId, List<Company> companies) {
        super(context, resourceId, companies);
        this.context = context;
        this.companies = companies;

        Company fakeCompany = new Company();
        fakeCompany.companyName = this.context.getString(R.string.label_all);
        fakeCompany.CPID = "";

        // Index 0 is always the "all" entry, so real companies start at position 1.
        this.companies.add(0, fakeCompany);
    }

    @Override
    public Company getItem(int i) {
        // Returns null for an index past the end instead of throwing.
        return this.companies != null && this.companies.size() > i ? this.companies.get(i) : null;
    }

    @Override
    public int getCount() {
        return this.companies != null ? this.companies.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adapter_spinner_company, parent, false);
        Company company = companies.get(position);
        TextView nameText = rowView.findViewById(R.id.tvCompanyNameSpinnerCompanyAdapter);
        nameText.setText(company.companyName);

        return rowView;
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, and -1 marks an out-of-range position.
        return this.companies != null && this.companies.size() > i ? i : -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adapter_spinner_company_selected, viewGroup, false);
        Company company = companies.get(i);

        TextView nameText = rowView.findViewById(R.id.tvCompanyNameSpinnerCompanyAdapter);
        if (nameText != null) {
            nameText.setText(company.companyName);
        }

        return rowView;
    }

}
