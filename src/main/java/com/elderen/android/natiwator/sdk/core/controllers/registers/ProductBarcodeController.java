/*
 * Turns a raw barcode string into a product parse result by having the server parse it and then
 * mapping the JSON reply onto model objects. In parseBarcode, the repository returns a JsonObject,
 * a Gson instance with three custom converters decodes it, and the decoded parts are wrapped in
 * BarcodeHelper result types.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductPackageBarcode;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductPackageBarcodeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.MarkingCodeConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.registers.ProductBarcodeConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.ProductBarcodeRepository;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.shared.helpers.BarcodeHelper;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class ProductBarcodeController extends InformationRegisterController<OrmProductBarcode> {
    public ProductBarcodeController(ClientHelper clientHelper, Class<OrmProductBarcode> ormClass, InformationRegisterDao<OrmProductBarcode> dao, InformationRegisterRepository<OrmProductBarcode> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
        Парсинг штрихкода

        Возвращаемое значение:
        - 3 значения (маркировка, штрихкод упаковки, штрихкод товара)
    */
    public BarcodeHelper.BarcodeParseResult parseBarcode(String barcode) throws Exception {
        // The repository passed to the constructor must be a ProductBarcodeRepository, or this
        // cast throws ClassCastException. Anything the call throws propagates to the caller.
        JsonObject jsonFromApi = ((ProductBarcodeRepository) getRepository()).parseBarcode(barcode);

        // A new Gson is built on each call. The converters receive the client helper, so nested
        // package-barcode, product-barcode and marking-code objects are decoded by these
        // converters rather than by Gson's reflection.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(OrmProductPackageBarcode.class, new ProductPackageBarcodeConverter(getClientHelper()))
                .registerTypeAdapter(OrmProductBarcode.class, new ProductBarcodeConverter(getClientHelper()))
                .registerTypeAdapter(MarkingCode.class, new MarkingCodeConverter(getClientHelper()))
                .create();

        // fromJson returns null for a null JSON element, and the check below handles that case.
        ProductBarcodeRepository.ResultParseBarcode parseResult = gson.fromJson(jsonFromApi, ProductBarcodeRepository.ResultParseBarcode.class);

        BarcodeHelper.ProductParseResult result = null;
        // A result is built only when at least one part is present. For example, a reply holding
        // only a product barcode gives (null, null, that barcode), while a reply with all three
        // parts empty makes the method return null.
        if (parseResult != null && (parseResult.getMarkingCode() != null || parseResult.getProductPackageBarcode() != null || parseResult.getProductBarcode() != null)) {
            result = new BarcodeHelper.ProductParseResult(
                parseResult.getMarkingCode(),
                parseResult.getProductPackageBarcode(),
                parseResult.getProductBarcode()
            );
        }

        // Only the product slot is filled; the other two arguments are always null here.
        return result != null ? new BarcodeHelper.BarcodeParseResult(result, null, null) : null;
    }
}
