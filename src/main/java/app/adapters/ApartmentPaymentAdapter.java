/*
 * Binds each Invoice in apartments to one row showing the label, the total paid, a total of
 * regular fee amounts plus special payment amounts, overdue and still-open month lists, unpaid
 * extra debts and a status icon. onBindViewHolder reads the invoice at the position and passes its
 * Payments through the show and update helpers, each of which writes its own group of views.
 * Previous-year data comes from the second list, matched by id. The view holders share apartments
 * and listener with the adapter, so a tap on the row or on the status icon reports the invoice at
 * that row.
 */
package app.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.billing.Invoice;

/**
 * One row per Invoice in apartments. previousYearApartments supplies only the previous-year totals,
 * each for the row of the apartment with the same id.
 */
public class ApartmentPaymentAdapter extends RecyclerView.Adapter<ApartmentPaymentAdapter.ApartmentViewHolder> {


	/**
	 * Both lists are stored as given, not copied. apartmentList sets the item count and answers
	 * clicks. When apartmentsWithPreviousDebts is non-null, onBindViewHolder looks a row's apartment
	 * up in it by id; an apartment not in it gets no previous-year data.
	 */
	public ApartmentPaymentAdapter(List<Invoice> apartmentList,
								   List<Invoice> apartmentsWithPreviousDebts,
								   Context context) {
		this.context = context;
		this.apartments = apartmentList;
		this.previousYearApartments = apartmentsWithPreviousDebts;
	}

	/**
	 * Adds up the amount of every regular payment, whether paid or not. A null or empty list gives
	 * 0. For amounts 300, 300 and 250 the result is 850, which becomes the fee part of the row's
	 * total in onBindViewHolder.
	 */
	private int sumFees(List<Invoice.Payments.RegularPayment> allPayments) {
		if(allPayments == null || allPayments.size() == 0)
			return 0;

		int totalPayments = 0;
		for(int i=0; i<allPayments.size(); i++) {
			Invoice.Payments.RegularPayment payment = allPayments.get(i);
			totalPayments += payment.amount;
		}

		return totalPayments;
	}

	/**
	 * Sums amount over the special payments in the same way, so 500 and 120 give 620. A null or
	 * empty list gives 0. The result is the extra part of the row's total.
	 */
	private int sumDebts(List<Invoice.Payments.SpecialPayment> allDebts) {
		if(allDebts == null || allDebts.size() == 0)
			return 0;

		int totalDebts = 0;
		for(int i=0; i<allDebts.size(); i++) {
			Invoice.Payments.SpecialPayment debt = allDebts.get(i);
			totalDebts += debt.amount;
		}

		return totalDebts;
	}

	/**
	 * Returns the first entity with the given payerType, or null when none match.
	 * payingEntities must not be null.
	 */
	private static Invoice.PayingEntity findEntityByPayerType(Collection<Invoice.PayingEntity> payingEntities, int payerType) {

		return payingEntities.stream().filter(p -> matchesPayerType(payerType, p)).findFirst().orElse(null);
	}

	/**
	 * Builds "<number>. <name>", e.g. number 12 gives "12. " followed by the payer name. With
	 * several entities, the one matched by findEntityByPayerType(…, 1) wins, otherwise the first. A
	 * null invoice gives "".
	 */
	private String buildApartmentLabel(Invoice apartmentPayment) {
	    if(apartmentPayment == null) {
	    	return "";
		}

        String apartmentLabel;
        apartmentLabel = apartmentPayment.getNumber() + ". ";

        List<Invoice.PayingEntity> payingEntities = apartmentPayment.getPayingEntities();
        if(payingEntities != null && payingEntities.size() > 0){
            if (payingEntities.size() == 1) {
                apartmentLabel += payingEntities.get(0).payer.firstName;
            } else {
                Invoice.PayingEntity mainEntity = findEntityByPayerType(payingEntities, 1);
                if (mainEntity != null) {
                    apartmentLabel += mainEntity.payer.firstName;
                }
                else {
                    apartmentLabel += payingEntities.get(0).payer.firstName;
                }
            }
        }

        return  apartmentLabel;
    }

	private void refreshDebts(Invoice currentYearPayments) {
		currentYearPayments.getPayingEntities();
	}

	/**
	 * Picks the icon and border from three comma-formatted strings, stripping the commas before
	 * parsing, so "1,250" reads as 1250. A debt of 0 gives the paid icon with a blue border.
	 * Otherwise a leftToPay above 0 gives the partial icon with blue, a regularDebt above 0 gives
	 * the regular-debt icon with a red border, and anything else gives partial with blue. A null
	 * or non-numeric string throws inside the try and is logged, and the holder keeps what it
	 * showed before.
	 */
	private void updateStatusIcon(ApartmentViewHolder holder, Invoice.Payments currentYearPayments) {

		try {
			// With no payments only the icon is set, and the border keeps its earlier state.
			if(currentYearPayments == null) {
				holder.statusIcon.setImageResource(R.drawable.ic_partial_payed);
				return;
			}

			int totalDebt = Integer.valueOf(currentYearPayments.debt.replace(",", ""));
			if (totalDebt == 0) {
				holder.statusIcon.setImageResource(R.drawable.ic_payed);
				holder.paymentLayout.setBackgroundResource(R.drawable.ticket_border_blue);
			}
			else {
				//has debt
				int paymentForCurrentMonth = Integer.valueOf(currentYearPayments.leftToPay.replace(",", ""));
				if(paymentForCurrentMonth > 0) {//part of current debt was paid
					holder.statusIcon.setImageResource(R.drawable.ic_partial_payed);
					holder.paymentLayout.setBackgroundResource(R.drawable.ticket_border_blue);
				}
				else {
					int totalRegularDebt = Integer.valueOf(currentYearPayments.regularDebt.replace(",", ""));
					if(totalRegularDebt > 0) {//no part of current debt was paid
						holder.statusIcon.setImageResource(R.drawable.ic_regular_debt);
						holder.paymentLayout.setBackgroundResource(R.drawable.fragment_border_red);
					} else {//a debt with no regular part left
						holder.statusIcon.setImageResource(R.drawable.ic_partial_payed);
						holder.paymentLayout.setBackgroundResource(R.drawable.ticket_border_blue);
					}
				}
			}
		}
	    catch (Exception e) {
			OxsUtils.log(OxsUtils.LogLevel.ERROR, context.getClass().getName() + ".handleIcon() Exception: " + e.getMessage());
		}

	}

	/**
	 * Lists the months whose entry is neither overdue nor paid. Entry i stands for month i+1. Each
	 * such month adds its debt, or its full amount when debt is 0. Month 3 (debt 0, amount 300)
	 * and month 4 (debt 120) give 420 and the names of months 3 and 4.
	 */
	private void showUnpaidMonths(int currentContractMonth, List<Invoice.Payments.RegularPayment> currentYearFeePayments, ApartmentViewHolder holder) {
		if(currentYearFeePayments == null || currentYearFeePayments.size() == 0) {
			holder.moreMonthlyDebtsDetails.setVisibility(View.GONE);
			holder.moreMonthlyDebtsAmount.setVisibility(View.GONE);
			return;
		}

		boolean hasDebts = false;
		String monthStr = "";
		int debtsSum = 0;
		for(int i = 0, n = currentYearFeePayments.size(); i< n; i++) {
			Invoice.Payments.RegularPayment currentPayment = currentYearFeePayments.get(i);
			// Null entries are skipped but still hold their month slot, so later entries keep the
			// index-to-month mapping.
			if(currentPayment == null || currentPayment.overdue || currentPayment.wasPaid)
				continue;

			monthStr += monthName(i+1) + ", ";
			debtsSum += currentPayment.debt == 0? currentPayment.amount: currentPayment.debt;
			hasDebts = true;
		}
		// The trailing ", " is trimmed only when something was appended; on an empty string
		// substring(0, -2) would throw.
		if( hasDebts) {
			holder.moreMonthlyDebtsDetails.setVisibility(View.VISIBLE);
			holder.moreMonthlyDebtsAmount.setVisibility(View.VISIBLE);
			monthStr = monthStr.substring(0, monthStr.length()-2);
		}
		else {
			holder.moreMonthlyDebtsDetails.setVisibility(View.GONE);
			holder.moreMonthlyDebtsAmount.setVisibility(View.GONE);
		}

		// The text is written in both branches; when the views were just hidden it carries the
		// title with an empty month list.
		holder.moreMonthlyDebtsDetails.setText(context.getString(R.string.building_payments_monthly_left_to_pay_title)
				+ " " + String.valueOf(currentContractMonth) + ": " + "\n" + monthStr);

		holder.moreMonthlyDebtsAmount.setText(String.valueOf(debtsSum));

	}

	/**
	 * Sets the fee label from the last entry's amount. It then lists the overdue months, using the
	 * same debt-or-amount rule as showUnpaidMonths. With contractIndex 2, month 1 (debt 0, amount
	 * 300) and month 2 (debt 150) give "2: " followed by both month names, and a sum of 450. On a
	 * null or empty list monthlyFeeText is left untouched.
	 */
	private void showMonthlyFees(int currentContractMonth, List<Invoice.Payments.RegularPayment> currentYearFeePayments, ApartmentViewHolder holder) {
		if(currentYearFeePayments == null || currentYearFeePayments.size() == 0) {
			holder.monthlyDebtsDetails.setVisibility(View.GONE);
			holder.monthlyDebtsAmounts.setVisibility(View.GONE);
			return;
		}

		int currentMonthFee = 0;
		int paymentsSize = currentYearFeePayments.size();
		if(paymentsSize > 0) {
			Invoice.Payments.RegularPayment lastPayment = currentYearFeePayments.get(currentYearFeePayments.size() - 1);
			currentMonthFee = lastPayment.amount;

			String currentMonthFeeStr = context.getString(R.string.building_payments_monthly_fee_title) + " " + String.valueOf(currentMonthFee);
			holder.monthlyFeeText.setText(currentMonthFeeStr);
		}


		// These views are shown first and hidden again below if no overdue month turns up.
		holder.monthlyDebtsDetails.setVisibility(View.VISIBLE);
		holder.monthlyDebtsAmounts.setVisibility(View.VISIBLE);

		boolean hasDebts = false;
		String monthStr = "";
		int debtsSum = 0;
		for(int i = 0; i< paymentsSize; i++) {
			Invoice.Payments.RegularPayment currentPayment = currentYearFeePayments.get(i);
			if(currentPayment == null || !currentPayment.overdue)
				continue;

			monthStr += monthName(i+1) + ", ";
			debtsSum += currentPayment.debt == 0? currentPayment.amount: currentPayment.debt;
			hasDebts = true;
		}
		if( hasDebts) {
			// Prefixing before trimming keeps the trim aimed at the final ", "; with no overdue
			// month the string stays empty and no trim is tried.
			monthStr = String.valueOf(currentContractMonth) + ": " + monthStr;
			monthStr = monthStr.substring(0, monthStr.length()-2);
		}
		else {
			holder.monthlyDebtsDetails.setVisibility(View.GONE);
			holder.monthlyDebtsAmounts.setVisibility(View.GONE);
		}

		holder.monthlyDebtsDetails.setText(monthStr);
		holder.monthlyDebtsAmounts.setText(String.valueOf(debtsSum));
	}

	/**
	 * Writes each unpaid special payment as one line: its description in extraDebtsDetails, and in
	 * extraDebtsAmounts its debt when above 0, else its amount. Each item adds exactly one line to
	 * both texts, so the two columns stay aligned, and both end in "\n". The section becomes
	 * visible as soon as the list is non-empty, before paid items are skipped.
	 */
	private void showExtraDebts(List<Invoice.Payments.SpecialPayment> extraDebtItems, ApartmentViewHolder holder) {
		if (extraDebtItems == null || extraDebtItems.size() == 0) {
			holder.debtTitle.setVisibility(View.GONE);
			holder.extraDebtsDetails.setVisibility(View.GONE);
			holder.extraDebtsAmounts.setVisibility(View.GONE);
			return;
		}

		holder.debtTitle.setVisibility(View.VISIBLE);
		holder.extraDebtsDetails.setVisibility(View.VISIBLE);
		holder.extraDebtsAmounts.setVisibility(View.VISIBLE);

		String extraDebtsDetailsContent = "";
		String extraDebtsAmountsContent = "";
		String debtsToPayAmountsContent = "";
		for(int i=0; i<extraDebtItems.size(); i++) {
			Invoice.Payments.SpecialPayment debtItem = extraDebtItems.get(i);
			if(debtItem.wasPaid)
				continue;
			extraDebtsDetailsContent += debtItem.description + "\n";
			extraDebtsAmountsContent += debtItem.amount + "\n";
            debtsToPayAmountsContent += (debtItem.debt > 0? debtItem.debt: debtItem.amount) + "\n";
		}
		holder.extraDebtsDetails.setText(extraDebtsDetailsContent);
		holder.extraDebtsAmounts.setText(debtsToPayAmountsContent);
	}

	/**
	 * Shows the previous-year regular debt only when its parsed value is above 0; "2,400" parses
	 * to 2400 and shows, while "0" hides both views. The title text is contractIndex, and the
	 * amount is the original string with its commas. A null or non-numeric regularDebt lands in
	 * the catch and hides both views. Null payments returns at once and leaves the views as they
	 * were.
	 */
	private void showPreviousYearDebts(Invoice.Payments apartmentPayments, ApartmentViewHolder holder) {
		if (apartmentPayments == null) return;

		try {
			int previousYearDebt = Integer.valueOf(apartmentPayments.regularDebt.replace(",", ""));

			holder.previousYearTotalTitle.setVisibility(previousYearDebt > 0 ? View.VISIBLE : View.GONE);
			holder.previousYearTotalAmounts.setVisibility(previousYearDebt <= 0 ? View.GONE : View.VISIBLE);
			holder.previousYearTotalTitle.setText(String.valueOf(apartmentPayments.contractIndex));

			holder.previousYearTotalAmounts.setText(apartmentPayments.regularDebt);
		} catch (Exception e) {

			holder.previousYearTotalTitle.setVisibility(View.GONE);
			holder.previousYearTotalAmounts.setVisibility(View.GONE);
		}
	}

	private static boolean matchesPayerType(int payerType, Invoice.PayingEntity p) {
        return payerType == p.payerType;
    }


    /**
     * Turns a 1-based month number into a short month name. The number is parsed with pattern
     * "MM", and the resulting date is formatted as "MMM" by android.text.format.DateFormat in the
     * default locale. On ParseException the trace is printed and "" is returned, which then
     * appears in the month list.
     */
    private String monthName(int monthIndex) {
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
		try {
			return (String) DateFormat.format("MMM", monthFormat.parse(
					String.valueOf(monthIndex)));
		} catch(ParseException ex) {
			ex.printStackTrace();
		}
		return "";
    }

	/**
	 * Both callbacks receive the Invoice from apartments at the tapped holder's adapter position.
	 */
	public interface OnPaymentClickListener {
		void onItemClick(Invoice apartment);
		void onStatusClick(Invoice apartment);
	}

	/**
	 * May stay null, in which case taps are ignored.
	 */
	private OnPaymentClickListener listener;
	private final List<Invoice> apartments;
	/**
	 * Not final, because addApartments creates it when the constructor received null.
	 */
	private List<Invoice> previousYearApartments;

	/**
	 * Holds one row's views. Its constructor hides every optional section, and the show helpers
	 * make those sections visible again per bind.
	 */
	public class ApartmentViewHolder extends RecyclerView.ViewHolder {
		private TextView apartmentText, monthlyFeeText, totalPaidText, totalDebtText,
				monthlyDebtsDetails, monthlyDebtsAmounts,
				previousYearTotalTitle, previousYearTotalAmounts,
				extraDebtsDetails, extraDebtsAmounts, debtTitle,
				moreMonthlyDebtsDetails, moreMonthlyDebtsAmount;

		private ImageView statusIcon;
		private ConstraintLayout paymentLayout;

		public ApartmentViewHolder(View itemView) {
			super(itemView);
			apartmentText = (TextView) itemView.findViewById(R.id.tvApartment);
			monthlyFeeText = (TextView) itemView.findViewById(R.id.tvMonthlyFee);
			totalPaidText = (TextView) itemView.findViewById(R.id.tvTotalPaid);
			totalDebtText = (TextView) itemView.findViewById(R.id.tvTotalDebt);
			statusIcon = (ImageView) itemView.findViewById(R.id.ivPaymentStatus);
			paymentLayout = (ConstraintLayout) itemView.findViewById(R.id.paymentLayout);

			monthlyDebtsDetails = (TextView) itemView.findViewById(R.id.tvMonthlyDebtsDetails);
			monthlyDebtsDetails.setVisibility(View.GONE);
			monthlyDebtsAmounts = (TextView) itemView.findViewById(R.id.tvMonthlyDebtsAmounts);
			monthlyDebtsAmounts.setVisibility(View.GONE);

			previousYearTotalTitle = (TextView) itemView.findViewById(R.id.tvPreviousYearDebtsTotalTitle);
			previousYearTotalTitle.setVisibility(View.GONE);
			previousYearTotalAmounts = (TextView) itemView.findViewById(R.id.tvPreviousYearDebtsTotalAmounts);
			previousYearTotalAmounts.setVisibility(View.GONE);

			extraDebtsDetails = (TextView) itemView.findViewById(R.id.tvExtraDebtsDetails);
			extraDebtsDetails.setVisibility(View.GONE);
			extraDebtsAmounts = (TextView) itemView.findViewById(R.id.tvExtraDebtsAmounts);
			extraDebtsAmounts.setVisibility(View.GONE);
			debtTitle = (TextView) itemView.findViewById(R.id.tvDebtTitle);
			debtTitle.setVisibility(View.GONE);
			moreMonthlyDebtsDetails = (TextView) itemView.findViewById(R.id.tvMoreMonthlyDebtsDetails);
			moreMonthlyDebtsDetails.setVisibility(View.GONE);
			moreMonthlyDebtsAmount = (TextView) itemView.findViewById(R.id.tvMoreMonthlyDebtsAmount);
			moreMonthlyDebtsAmount.setVisibility(View.GONE);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The invoice is read from apartments at tap time, so it reflects the
						// list's current content at that position.
						listener.onItemClick(apartments.get(getAdapterPosition()));
					}
				}
			});
			statusIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onStatusClick(apartments.get(getAdapterPosition()));
					}
				}
			});
		}
	}
	/**
	 * Used for string resources and for the class name in updateStatusIcon's log line.
	 */
	Context context;

	/**
	 * Appends only to previousYearApartments. apartments and getItemCount are unchanged, yet every row
	 * is rebound.
	 */
	public void addApartments(List<Invoice> apartments) {
		// Creating the list here lets previous-year data arrive even when the constructor received
		// null. Otherwise addAll appends into the list that was passed to the constructor.
		if (previousYearApartments == null) {
			previousYearApartments = new ArrayList<>();
		}
		previousYearApartments.addAll(apartments);
		notifyDataSetChanged();
	}

	/**
	 * Clears that same list object in place. When there is no list, nothing is cleared and nothing
	 * is rebound.
	 */
	public void clearApartments() {
		if (previousYearApartments != null) {
			previousYearApartments.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public void onBindViewHolder(ApartmentViewHolder holder, int position) {
		// The previous-year entry is the one with the same apartment id; without one the row gets
		// no previous-year data.
		Invoice apartmentData = apartments.get(position);
		// The loop has no break, so when several entries share the id, the last one wins.
		Invoice previousYearApartment = null;

		if (previousYearApartments != null) {
			for (Invoice previous : previousYearApartments) if (previous.id.equals(apartmentData.id)) previousYearApartment = previous;
		}

		String apartmentLabel = buildApartmentLabel(apartmentData);
		holder.apartmentText.setText(apartmentLabel);

		Invoice.Payments currentYearPayments = apartmentData.getPayments();
		// When getPayments() returns null, none of the current-year views are written in this
		// bind.
		if (currentYearPayments != null) {

			int currentYearFee = sumFees(currentYearPayments.regularPayments);
			int extraDebts = sumDebts(currentYearPayments.specialPayments);

			showMonthlyFees(currentYearPayments.contractIndex, currentYearPayments.regularPayments, holder);
			showUnpaidMonths(currentYearPayments.contractIndex, currentYearPayments.regularPayments, holder);


			String totalPaidStr = context.getString(R.string.building_payments_total_paid_title) + " " + currentYearPayments.paid;
			holder.totalPaidText.setText(totalPaidStr);

			// Twelve fees of 300 plus one special payment of 500 give 4100.
			int totalDebt = currentYearFee + extraDebts;
			String totalDebtStr = context.getString(R.string.building_payments_regular_debt_title) + " "+
					String.valueOf(totalDebt);
			holder.totalDebtText.setText(totalDebtStr);

			updateStatusIcon(holder, currentYearPayments);

			showExtraDebts(currentYearPayments.specialPayments, holder);
		}

		refreshDebts(apartmentData);

		// Previous-year views are written only when a match was found; otherwise the holder keeps
		// the state set at creation or by an earlier bind.
		if (previousYearApartment != null) {
			showPreviousYearDebts(previousYearApartment.getPayments(), holder);
		}
	}

	@Override
	public ApartmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.apartment_payment_list_item_layout, parent, false);

		return new ApartmentViewHolder(view);
	}


	public void setListener(OnPaymentClickListener listener) {
		this.listener = listener;
	}


	@Override
	public int getItemCount() {
		// A null list gives 0 rows.
		return apartments != null ? apartments.size() : 0;
	}
}
