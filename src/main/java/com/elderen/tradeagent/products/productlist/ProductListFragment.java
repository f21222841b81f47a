/*
 * Shows the product catalogue as a grid of rows not marked deleted, with groups shown and a text
 * search supplied by ProductQuerySearchStatement. A short tap on an element either returns it to
 * the caller when the parent's "mode" is "selection" or opens it in ProductActivity, and a long
 * tap always opens it. The layout mode is kept in the ViewMode preference, which is changed from
 * the options menu and redraws the list through an observer added in onResume. While resumed, the
 * fragment is on the platform event bus, so scanner and camera barcodes open the matching product,
 * and a successful GetCommand sync reloads the list.
 */
package com.elderen.tradeagent.products.productlist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.eventbus.Subscribe;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.services.commands.BaseCommand;
import com.elderen.android.sdk.core.network.services.SyncService;
import com.elderen.android.sdk.core.network.services.commands.GetCommand;
import com.elderen.android.sdk.equipment.ScannerEquipment;
import com.elderen.android.sdk.shared.adapters.OrmQueryRecyclerAdapter;
import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;
import com.elderen.android.sdk.shared.factories.RecyclerViewFactory;
import com.elderen.android.sdk.shared.fragments.OrmDialogFragment;
import com.elderen.android.sdk.shared.fragments.OrmGridFragment;
import com.elderen.android.sdk.shared.helpers.BundleHelper;
import com.elderen.android.sdk.shared.utils.Utils;
import com.elderen.android.sdk.shared.views.controls.OrmValueObserver;
import com.elderen.tradeagent.R;
import com.elderen.tradeagent.products.product.ProductActivity;
import com.elderen.tradeagent.products.shared.adapters.ProductQuerySearchStatement;
import com.elderen.tradeagent.products.shared.viewfactories.ProductViewFactory;
import com.elderen.tradeagent.shared.events.OnCameraBarcodeScanned;

import java.util.UUID;

/**
 *
 * Фрагмент для отображения списка объектов конфигурации {@link com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct}
 * @see com.elderen.android.sdk.shared.fragments.OrmGridFragment
 *
 */
public class ProductListFragment extends OrmGridFragment<OrmProduct> {

    /**
     * Persisted layout mode keyed by this class name, default 0. The value is the index picked in
     * the view-mode dialog (0 = "Горизонтально", 1 = "Вертикально"), and ProductViewFactory
     * receives the same preference.
     */
    public static final OrmPreference.OrmIntPreference ViewMode = new OrmPreference.OrmIntPreference(ProductListFragment.class.getName() + ":viewMode", 0);

    /**
     * Reads "mode" from the parent with "standart" as the fallback. Only the value "selection"
     * changes tap behaviour.
     */
    private String getMode() {
        return getParentValue("mode", "standart");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Создаем адаптер для списка номенклатуры
        OrmQueryRecyclerAdapter adapter = new OrmQueryRecyclerAdapter<>(getActivity(), OrmProduct.class);
        adapter.setViewFactory(new ProductViewFactory(ViewMode)); // Устанавливаем фабрику элементов

        // Вешаем обработчик на элементы списка номенклатуры
        adapter.getViewFactory().registerObserver(new RecyclerViewFactory.ViewFactoryObserver<OrmProduct>() {

            @Override
            public void onClick(OrmProduct product, View view, int position) {
                // Only ELEMENT rows react to a short tap; rows of any other element type do
                // nothing here.
                if (product.getElementType() == OrmCatalog.ElementType.ELEMENT) {
                    Bundle bundle = new Bundle();
                    BundleHelper.put(null, bundle, "object", product);

                    // In selection mode, the product goes back under the "object" extra with
                    // RESULT_OK, and the hosting activity finishes so the caller receives it.
                    if (getMode().equals("selection")) {
                        // Если находимся в режиме выбора,
                        // тогда возвращаем в вызывающий фрагмент выбранный объект
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        getOrmActivity().setResult(Activity.RESULT_OK, intent);
                        getOrmActivity().finish();
                    } else {
                        // Если находимся в обычном режиме
                        // тогда, просто открываем выбранный объект
                        Intent intent = new Intent(getActivity(), ProductActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }

            // Long tap skips both the mode check and the element-type check, so any row opens
            // ProductActivity, even in selection mode.
            @Override
            public void onLongClick(OrmProduct product, View view, int position) {
                // Если нажали долгим кликом,
                // тогда всегда открывам выбранный объект в обычном режиме
                Bundle bundle = new Bundle();
                BundleHelper.put(null, bundle, "object", product);
                Intent intent = new Intent(getActivity(), ProductActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Добавляем условие отбора элементов списка
        adapter.setSelectStatement(new OrmSelectStatement<QueryBuilder<OrmProduct, UUID>>() {

            @Override
            public QueryBuilder<OrmProduct, UUID> select(QueryBuilder<OrmProduct, UUID> queryBuilder) throws Exception {
                // Base filter for every load: rows with deleted = true never reach the list.
                Where<OrmProduct,UUID> where = queryBuilder.where();
                where.eq("deleted", false);
                return queryBuilder;
            }
        });

        // Добавляем условие поиска по тексту
        adapter.setSearchingStatement(new ProductQuerySearchStatement<>());

        // Group rows are shown alongside elements, so the ELEMENT check in onClick is what keeps
        // taps on groups inert.
        setShowGroups(true);
        // Устанавливаем адаптер
        setAdapter(adapter);

        // Placeholder shown when the query returns nothing. It draws a 100dp package icon and
        // builds its texts from this fragment's getTitle().
        setEmptyAdapter(new DefaultEmptyAdapter() {

            @Override
            public Drawable getIcon() {
                return new IconicsDrawable(ElderenPlatform.instance().getContext())
                        .icon(CommunityMaterial.Icon.cmd_package)
                        .color(getColor())
                        .sizeDp(100);
            }

            @Override
            public String getTitle() {
                // The empty-state title is the list title put into a format string.
                return ProductListFragment.this.getString(R.string.format_empty_title, ProductListFragment.this.getTitle());
            }

            @Override
            public String getSubtitle() {
                // The subtitle reuses the same title in lower case.
                return ProductListFragment.this.getString(R.string.format_msg_empty_description, ProductListFragment.this.getTitle().toLowerCase());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the base grid view in this fragment's own layout. If super returns null, the empty
        // wrapper is still returned.
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        View container_view = super.onCreateView(inflater, container, savedInstanceState);
        if (container_view != null)
            ((ViewGroup)rootView.findViewById(R.id.content_container)).addView(container_view);
        return rootView;
    }

    @Override // Стандартный метод фрагмента
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the product_list menu, which holds the menu_view_mode item handled below.
        inflater.inflate(R.menu.product_list, menu);
    }

    @Override // Стандартный метод фрагмента
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the fragment is detached, no dialog is built and the item falls through to super.
        if (getActivity() != null)
            switch (item.getItemId()) {
                case R.id.menu_view_mode:

                    final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    adb.setTitle(R.string.action_view_mode);

                    // список режимов отображения для выбора
                    final String[] entries =
                            new String[] {
                                    "Горизонтально",
                                    "Вертикально"};

                    // The current ViewMode is pre-checked. Picking an entry writes its index at
                    // once, which fires the observer from onResume. A single-choice list does not
                    // close the dialog by itself.
                    adb.setSingleChoiceItems(entries, ViewMode.get(), (dialog, which) -> ViewMode.set(which));

                    adb.show();
                    return true;
            }
        return super.onOptionsItemSelected(item);
    }

    @Override // ЖИЗНЕННЫЙ ЦИКЛ. Метод для получения заголовка списка
    public String getTitle() {
        // Uses the platform context rather than the fragment's, so the title can be read without
        // an attached activity.
        return ElderenPlatform.instance().getContext().getString(R.string.menu_item_product_list);
    }

    @Override // ЖИЗНЕННЫЙ ЦИКЛ. Регистрация в EventBus
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so both @Subscribe handlers only receive events while
        // the fragment is resumed.
        ElderenPlatform.instance().getEventBus().register(this);
        // Redraws the list whenever ViewMode changes; the adapter check skips the redraw when none
        // is set.
        registerObserver(ViewMode, (OrmValueObserver<Integer>) (oldValue, newValue) -> {
            if (getAdapter() != null)
                invalidate();
        });
    }

    @Override // ЖИЗНЕННЫЙ ЦИКЛ. Отключение EventBus
    public void onPause() {
        super.onPause();
        ElderenPlatform.instance().getEventBus().unregister(this);
    }

    @Override // Обработка собитий
    public void onServiceCallback(int requestCode, Intent intent, int resultCode, Bundle data) {
        // Only RESULT_SUCCESS is handled; every other result code is ignored.
        switch (resultCode) {
            case BaseCommand.RESULT_SUCCESS:
                // Проверяем, что загруза выполнена командой GetCommand,
                // когда загрузка завершена, обновляем адаптер
                if (SyncService.instance().check(intent, GetCommand.class)) {
                    invalidate();
                }
                break;
        }
    }

    // Обработка данных, полученных со сканера штрихкодов
    @Subscribe
    public void onCameraBarcodeScanned(ScannerEquipment.OnDataReceived event) {
        // Перенаправляем на тот же обработчик
        onCameraBarcodeScanned(new OnCameraBarcodeScanned(event.getMessage()));
    }

    /**
     * Also receives hardware scanner data, which the overload above rewraps into this event type.
     */
    @Subscribe // Этот сценарий актуален для камер
    public void onCameraBarcodeScanned(OnCameraBarcodeScanned event) {
        try {
            OrmDialogFragment dialog = getDialogFragment();
            // A scan is dropped while a dialog fragment is visible, so no product opens over it.
            if (dialog != null && dialog.isVisible()) return;

            final String barcode = event.getBarcode();
            // A null or empty barcode is ignored without any message.
            if (barcode != null && !barcode.isEmpty()) {
                final BarcodeHelper.BarcodeParseResult result = BarcodeHelper.parse(barcode);
                // If the barcode cannot be parsed, a snackbar shows the raw barcode in the
                // not-found message.
                if (result == null)
                    Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                else {
                    // A parse result that is not a product barcode gets the same not-found message
                    // as an unparsed one.
                    BarcodeHelper.ProductParseResult productBarcodeParseResult = result.getProductBarcodeParseResult();
                    if (productBarcodeParseResult != null) {
                        final OrmProduct product = productBarcodeParseResult.getProduct();
                        // The barcode is recognised but has no product attached, which gives a
                        // separate "product not found" message.
                        if (product != null) {
                            Bundle bundle = new Bundle();
                            // Opens the product in normal mode even when the list was started for
                            // selection.
                            BundleHelper.put(getActivity(), bundle, "object", product);
                            Intent intent = new Intent(getContext(), ProductActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else
                            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_product_not_found), Snackbar.LENGTH_LONG).show();
                    } else {
                        Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.format_msg_barcode_not_found, barcode), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception during lookup or navigation is printed and shown as a generic "can't
            // read barcode" snackbar.
            ex.printStackTrace();
            Utils.makeSnackBar(getCoordinatorLayout(), getString(R.string.msg_cant_read_barcode), Snackbar.LENGTH_LONG).show();
        }
    }
}
