/*
 * Shows the caller's line items in a bottom sheet with the current line checked. When the user
 * taps a row, it returns that line's service code through the parent FragmentManager under
 * REQUEST_KEY and closes the sheet. Create it with newInstance, because onViewCreated reads the
 * list and the selected code from the arguments that newInstance stores.
 */
package jp.ad.iij.myiijmio.Widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import jp.ad.iij.myiijmio.R;

/**
 * 回線選択用ボトムシート
 * 選択結果は setFragmentResult() で返す
 */
public class LineSelectionBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Callers listen for this key on the parent FragmentManager. The result bundle holds the
     * tapped code under RESULT_KEY_LINE_SERVICE_CODE.
     */
    public static final String REQUEST_KEY = "line_selection_request";
    public static final String RESULT_KEY_LINE_SERVICE_CODE = "selected_line_service_code";

    private static final String ARG_LINE_ITEMS = "arg_line_items";
    private static final String ARG_SELECTED_CODE = "arg_selected_code";

    /**
     * Fragmentインスタンスを作成
     * @param lineItems 表示する回線アイテムのリスト
     * @param selectedCode 現在選択されている lineServiceCode
     */
    public static LineSelectionBottomSheetFragment newInstance(
            ArrayList<WidgetConfigurationActivity.LineItem> lineItems, String selectedCode) {
        LineSelectionBottomSheetFragment fragment = new LineSelectionBottomSheetFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable, so every LineItem must be serializable for the
        // arguments to be saved when the fragment state is kept.
        args.putSerializable(ARG_LINE_ITEMS, lineItems);
        args.putString(ARG_SELECTED_CODE, selectedCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_line_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 親Viewに角丸ドロワブルを設定
        View parent = (View) view.getParent();
        if (parent != null) {
            parent.setBackgroundResource(R.drawable.bg_bottom_sheet_top_rounded);
        }

        // requireArguments throws if the fragment was built without newInstance.
        @SuppressWarnings("unchecked")
        ArrayList<WidgetConfigurationActivity.LineItem> lineItems =
                (ArrayList<WidgetConfigurationActivity.LineItem>) requireArguments()
                        .getSerializable(ARG_LINE_ITEMS);
        String selectedCode = requireArguments().getString(ARG_SELECTED_CODE);

        ListView listView = view.findViewById(R.id.lineListView);
        WidgetConfigurationActivity.LineAdapter adapter =
                new WidgetConfigurationActivity.LineAdapter(requireContext(), lineItems);
        listView.setAdapter(adapter);

        // 現在選択されている回線をチェック状態にする
        int selectedPosition = 0;
        // The position starts at 0, so the first row is checked when selectedCode is null or
        // matches no item. For example, a code missing from three items checks row 0.
        if (selectedCode != null && lineItems != null) {
            for (int i = 0; i < lineItems.size(); i++) {
                if (lineItems.get(i).lineServiceCode.equals(selectedCode)) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        adapter.setSelectedPosition(selectedPosition);

        // The adapter was built from the same list, so the clicked position indexes lineItems
        // directly.
        listView.setOnItemClickListener((parent1, view1, position, id) -> {
            WidgetConfigurationActivity.LineItem selected = lineItems.get(position);

            // 結果を直接返す
            Bundle result = new Bundle();
            result.putString(RESULT_KEY_LINE_SERVICE_CODE, selected.lineServiceCode);
            // The result is set before dismiss, so it is already queued for the listener when the
            // sheet closes.
            getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);

            dismiss();
        });
    }
}
