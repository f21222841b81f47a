package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.tradeagent.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** How many base units one unit of a product is, as document lines, stock and prices count it. */
@RunWith(RobolectricTestRunner.class)
public class ProductUnitDaoTest {

    @Test
    public void kilogramOfAProductInPiecesIsItsWeightPerPiece() throws Exception {
        SignedIn.start().stop();
        ProductUnitDao units = ProjectHelper.instance().getDao(OrmProductUnit.class);
        ProductDao products = ProjectHelper.instance().getDao(OrmProduct.class);
        OrmProductUnit kilogram = units.queryForId(UUID.fromString("a0000000-0000-4000-8000-000000000002"));
        // Bread, counted in pieces, at 0.5 kg a loaf: a kilogram is two loaves
        OrmProduct bread = products.queryForId(UUID.fromString("f0000000-0000-4000-8000-000000000004"));
        bread.setUseWeight(true);
        bread.setWeightUnit(kilogram);
        bread.setWeight(OrmDecimal.valueOf("0.5"));

        assertEquals(0, OrmDecimal.valueOf("2").compareTo(units.fetchBaseUnitFactor(kilogram, bread)));
    }
}
