/*
 * Finds the units of measure a product may be counted in and converts a unit into a factor
 * relative to the product's base unit. builderForProduct merges the product's own unit, same-type
 * measure units, and units owned by its package set or by the product into one OR condition. It
 * keeps only non-deleted elements and sorts ownerless units first, then by size factor.
 * fetchBaseUnitFactor turns a unit's owner-per-package ratio into a factor, scaling measure units
 * by the product's weight, volume, area or length, and never returns zero. isMeasureUnit decides
 * which unit types widen the query to units of the same type.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ProductUnitDao extends CatalogDao<OrmProductUnit> {
    /**
     * Names of predefined units, grouped by the kind of quantity they measure.
     */
    public static final String PREDEFINED_PIECE = "Piece";
    
    public static final String PREDEFINED_KILOGRAM = "Kilogram";
    public static final String PREDEFINED_GRAM = "Gram";
    public static final String PREDEFINED_TON = "Ton";
    
    public static final String PREDEFINED_LITER = "Liter";
    public static final String PREDEFINED_MILLILITER = "Milliliter";
    
    public static final String PREDEFINED_METER = "Meter";
    public static final String PREDEFINED_DECIMETER = "Decimeter";
    public static final String PREDEFINED_CENTIMETER = "Centimeter";
    public static final String PREDEFINED_MILLIMETER = "Millimeter";
    
    public static final String PREDEFINED_SQUARE_METER = "SquareMeter";
    public static final String PREDEFINED_SQUARE_DECIMETER = "SquareDecimeter";
    public static final String PREDEFINED_SQUARE_CENTIMETER = "SquareCentimeter";
    
    public static final String PREDEFINED_CUBIC_METER = "CubicMeter";
    public static final String PREDEFINED_CUBIC_DECIMETER = "CubicDecimeter";
    public static final String PREDEFINED_CUBIC_CENTIMETER = "CubicCentimeter";
    
    public static final String PREDEFINED_KILOBYTE = "Kilobyte";
    public static final String PREDEFINED_MEGABYTE = "Megabyte";
    public static final String PREDEFINED_GIGABYTE = "Gigabyte";
    public static final String PREDEFINED_TERABYTE = "Terabyte";
    
    public static final String PREDEFINED_GIGACALORIE = "Gigacalorie";
    public static final String PREDEFINED_KILOWATT_HOUR = "KilowattHour";
    
    public static final String PREDEFINED_SECOND = "Second";
    public static final String PREDEFINED_MINUTE = "Minute";
    public static final String PREDEFINED_HOUR = "Hour";
    public static final String PREDEFINED_DAY = "Day";
    
    // region Constructors
    public ProductUnitDao(Class<OrmProductUnit> dataClass) throws SQLException {
        super(dataClass);
    }
    
    public ProductUnitDao(ConnectionSource connectionSource, Class<OrmProductUnit> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    //endregion
    
    // region QueryBuilder
    public QueryBuilder<OrmProductUnit, UUID> builderForProduct(OrmProduct product) throws SQLException {
        // Every clause, including those built inside the Callable, is pushed onto this one Where,
        // so the builder ends up with a single combined condition.
        QueryBuilder<OrmProductUnit, UUID> builder = queryBuilder();
		Where<OrmProductUnit, UUID> where = builder.where();
		
        try {
			// Every where.eq/and/isNull call pushes a clause onto the single shared Where, and
			// where.or(ownerWheres.length) combines that many of the last clauses. Each list entry
			// must therefore push exactly one combined clause, in this order. The Callable runs at
			// once and only gives a block that may throw.
			Where<OrmProductUnit, UUID>[] ownerWheres = new Callable<Where<OrmProductUnit, UUID>[]>() {
	            @Override
	            public Where<OrmProductUnit, UUID>[] call() throws Exception {
	            	// The collected handles are used only to count the clauses; the clauses
	            	// themselves already sit on where.
	            	List<Where<OrmProductUnit, UUID>> _wheres = new ArrayList<Where<OrmProductUnit, UUID>>();
	            	
		            // The product's own unit is matched by id. When it is a measure unit, every
		            // unit of that same type is matched too, e.g. all Weight units.
		            if (product.getUnit() != null) {
		            	_wheres.add(where.eq("id", OrmHelper.extractId(product.getUnit())));
		            	
		                if (isMeasureUnit(product.getUnit())) {
		                    _wheres.add(where.eq("type", product.getUnit().getType()));
		                }
		            }

		            // The package option picks whose package units are added: the package set for
		            // UseByPackageSet, and the product for UseByProduct or when no option is set.
		            // UseByPackageSet without a package set, or any other option, adds nothing
		            // here.
		            if (product.getUsePackageOption() != null) {
		                if (product.getUsePackageOption().equals(OrmUsePackageOption.UseByPackageSet)) {
		                    if (product.getPackageSet() != null) {
		                        _wheres.add(
		                        	where.and(
		                        		where.eq("owner_type", "OrmProductUnitPackageSet"),
					                    where.eq("owner_id", OrmHelper.extractId(product.getPackageSet()))
					                )
					            );
		                    }
		                } else if (product.getUsePackageOption().equals(OrmUsePackageOption.UseByProduct)) {
		                	_wheres.add(
		                		where.and(
		                			where.eq("owner_type", "OrmProduct"),
		                			where.eq("owner_id", OrmHelper.extractId(product))
		                		)
		                		);
		                }
		            } else {
		            	_wheres.add(
		            		where.and(
		            			where.eq("owner_type", "OrmProduct"),
		            			where.eq("owner_id", OrmHelper.extractId(product))
		            		)
		            		);
		            }
		            
		            // Если условия не заданы, включаем элементы без владельца
		            if(_wheres.isEmpty())
		            	_wheres.add(
		            		where.and(
		            			where.isNull("owner_type"), 
		            			where.isNull("owner_id")
		            		)
		            	);
                    
                    // The array length tells where.or how many pushed clauses to merge. The outer
                    // and then pairs that OR with deleted = false and element_type = ELEMENT, so
                    // the final condition is (owner clauses) AND (not deleted AND element).
                    return _wheres.toArray(new Where[_wheres.size()]);
	            }
	        }.call();

	        where.and(
	            where.or(ownerWheres.length),
	        	where.and(
	        		where.eq("deleted", false),
	        		where.eq("element_type", OrmCatalog.ElementType.ELEMENT)
	        	)
	        );
		} catch (Exception e) {
			// A failure while building is only printed. The builder is still returned with
			// whatever clauses were pushed, and the ordering below is still added.
			e.printStackTrace();
		}

        // region OrderBy
        builder.orderByRaw(
                (String.format(
                        Locale.getDefault(),
                        "(%s IS NULL AND %s IS NULL) DESC",
                        "owner_type",
                        "owner_id"
                ))
        );
        // This applies after the ownerless-first ordering: units then sort by ascending factor,
        // which is owner units per package divided by packages per owner unit, e.g. 1/1 before
        // 1000/1. nullif turns a zero divisor into NULL, so such a row gets a NULL factor instead
        // of a division by zero.
        builder.orderByRaw(
                (String.format(
                        Locale.getDefault(),
                        "(%s / nullif(%s, 0)) ASC",
                        "quantity_of_owner_unit_included_in_package",
                        "quantity_of_package_included_in_owner_unit"
                ))
        );
        // Search name breaks the remaining ties, in ascending order.
        builder.orderBy("search_name", true);
        // endregion OrderBy

        return builder;
    }
    // endregion
    
    // region Other
    public OrmDecimal fetchBaseUnitFactor(OrmProductUnit sourceUnit, OrmProduct product) {
        // Starts at zero. Any path that leaves it zero, such as a null source unit, an unhandled
        // type or a failed zero check, becomes one at the end.
        OrmDecimal baseUnitFactor = OrmDecimal.ZERO;

        if (sourceUnit != null) {
            if (product != null) {
                // With a typed unit and a product, a measure type is scaled by the product's
                // matching dimension only when the product uses it. Otherwise the factor stays
                // zero and ends as one.
                OrmProductUnitType type = sourceUnit.getType();
                if (type != null) {
                    // Weight factor = (owner units per package) / product weight / (weight-unit
                    // ratio). For example, 1000/1 / 0.5 / (1000/1) = 2.
                    if (type.equals(OrmProductUnitType.Weight)) {
                        if (product.isUseWeight()) {
                            OrmDecimal fromQuantity = sourceUnit.getQuantityOfOwnerUnitIncludedInPackage();
                            OrmDecimal fromPackageQuantity = sourceUnit.getQuantityOfPackageIncludedInOwnerUnit();

                            OrmDecimal toQuantity = OrmDecimal.ZERO;
                            OrmDecimal toPackageQuantity = OrmDecimal.ZERO;
                            OrmProductUnit productWeightUnit = product.getWeightUnit();

                            if (productWeightUnit != null) {
                                toQuantity = productWeightUnit.getQuantityOfOwnerUnitIncludedInPackage();
                                toPackageQuantity = productWeightUnit.getQuantityOfPackageIncludedInOwnerUnit();
                            }

                            OrmDecimal productWeight = product.getWeight();

                            // Each divisor must be non-zero. A missing weight unit leaves
                            // toQuantity and toPackageQuantity at zero, so the check fails and the
                            // factor falls back to one.
                            if (
                                    OrmDecimal.ZERO.compareTo(fromPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(productWeight) != 0
                                    ) {
                                baseUnitFactor =
                                        (fromQuantity.divide(fromPackageQuantity))
                                                .divide(productWeight)
                                                .divide(toQuantity.divide(toPackageQuantity));
                            }
                        }
                    } else if (type.equals(OrmProductUnitType.Volume)) {
                        // Same formula with volume: a source of 1/1, a product volume of 2 and a
                        // volume unit of 1/1 give 1 / 2 / 1 = 0.5.
                        if (product.isUseVolume()) {
                            OrmDecimal fromQuantity = sourceUnit.getQuantityOfOwnerUnitIncludedInPackage();
                            OrmDecimal fromPackageQuantity = sourceUnit.getQuantityOfPackageIncludedInOwnerUnit();

                            OrmDecimal toQuantity = OrmDecimal.ZERO;
                            OrmDecimal toPackageQuantity = OrmDecimal.ZERO;
                            OrmProductUnit productVolumeUnit = product.getVolumeUnit();

                            if (productVolumeUnit != null) {
                                toQuantity = productVolumeUnit.getQuantityOfOwnerUnitIncludedInPackage();
                                toPackageQuantity = productVolumeUnit.getQuantityOfPackageIncludedInOwnerUnit();
                            }

                            OrmDecimal productVolume = product.getVolume();

                            if (
                                    OrmDecimal.ZERO.compareTo(fromPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(productVolume) != 0
                                    ) {
                                baseUnitFactor = (fromQuantity.divide(fromPackageQuantity))
                                        .divide(productVolume)
                                        .divide(toQuantity.divide(toPackageQuantity));
                            }
                        }
                    } else if (type.equals(OrmProductUnitType.Area)) {
                        // Same formula with the product's area and area unit.
                        if (product.isUseArea()) {
                            OrmDecimal fromQuantity = sourceUnit.getQuantityOfOwnerUnitIncludedInPackage();
                            OrmDecimal fromPackageQuantity = sourceUnit.getQuantityOfPackageIncludedInOwnerUnit();

                            OrmDecimal toQuantity = OrmDecimal.ZERO;
                            OrmDecimal toPackageQuantity = OrmDecimal.ZERO;
                            OrmProductUnit productAreaUnit = product.getAreaUnit();

                            if (productAreaUnit != null) {
                                toQuantity = productAreaUnit.getQuantityOfOwnerUnitIncludedInPackage();
                                toPackageQuantity = productAreaUnit.getQuantityOfPackageIncludedInOwnerUnit();
                            }

                            OrmDecimal productArea = product.getArea();

                            if (
                                    OrmDecimal.ZERO.compareTo(fromPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(productArea) != 0
                                    ) {
                                baseUnitFactor = (fromQuantity.divide(fromPackageQuantity))
                                        .divide(productArea)
                                        .divide(toQuantity.divide(toPackageQuantity));
                            }
                        }
                    } else if (type.equals(OrmProductUnitType.Length)) {
                        // Same formula with the product's length and length unit.
                        if (product.isUseLength()) {
                            OrmDecimal fromQuantity = sourceUnit.getQuantityOfOwnerUnitIncludedInPackage();
                            OrmDecimal fromPackageQuantity = sourceUnit.getQuantityOfPackageIncludedInOwnerUnit();

                            OrmDecimal toQuantity = OrmDecimal.ZERO;
                            OrmDecimal toPackageQuantity = OrmDecimal.ZERO;
                            OrmProductUnit productLengthUnit = product.getLengthUnit();

                            if (productLengthUnit != null) {
                                toQuantity = productLengthUnit.getQuantityOfOwnerUnitIncludedInPackage();
                                toPackageQuantity = productLengthUnit.getQuantityOfPackageIncludedInOwnerUnit();
                            }

                            OrmDecimal productLength = product.getLength();

                            if (
                                    OrmDecimal.ZERO.compareTo(fromPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(toPackageQuantity) != 0 &&
                                            OrmDecimal.ZERO.compareTo(productLength) != 0
                                    ) {
                                baseUnitFactor = (fromQuantity.divide(fromPackageQuantity))
                                        .divide(productLength)
                                        .divide(toQuantity.divide(toPackageQuantity));
                            }
                        }
                    } else if (type.equals(OrmProductUnitType.Package)) {
                        // Package, Information and Engineering units use only their own ratio with
                        // no product data, e.g. 12/1 gives 12.
                        baseUnitFactor =
                                (sourceUnit.getQuantityOfOwnerUnitIncludedInPackage())
                                        .divide(sourceUnit.getQuantityOfPackageIncludedInOwnerUnit());
                    } else if (type.equals(OrmProductUnitType.Information)) {
                        baseUnitFactor =
                                (sourceUnit.getQuantityOfOwnerUnitIncludedInPackage())
                                        .divide(sourceUnit.getQuantityOfPackageIncludedInOwnerUnit());
                    } else if (type.equals(OrmProductUnitType.Engineering)) {
                        baseUnitFactor =
                                (sourceUnit.getQuantityOfOwnerUnitIncludedInPackage())
                                        .divide(sourceUnit.getQuantityOfPackageIncludedInOwnerUnit());
                    } else if (type.equals(OrmProductUnitType.Piece)) {
                        // Piece is the base unit, so its factor is one.
                        baseUnitFactor = OrmDecimal.ONE;
                    }
                } else {
                    // An untyped unit uses its own ratio with both quantities raised to at least
                    // one, e.g. 0 and 3 become 1/3.
                    baseUnitFactor =
                            sourceUnit.getQuantityOfOwnerUnitIncludedInPackage().max(OrmDecimal.ONE)
                                    .divide(sourceUnit.getQuantityOfPackageIncludedInOwnerUnit().max(OrmDecimal.ONE));
                }
            } else {
                // Without a product, the type is ignored and the same clamped ratio is used, e.g.
                // 1000 and 1 give 1000.
                baseUnitFactor =
                        sourceUnit.getQuantityOfOwnerUnitIncludedInPackage().max(OrmDecimal.ONE)
                                .divide(sourceUnit.getQuantityOfPackageIncludedInOwnerUnit().max(OrmDecimal.ONE));
            }
        }

        // Ensures a non-zero factor, so callers can multiply or divide by it. A computed zero,
        // e.g. from a zero numerator, also becomes one.
        if (baseUnitFactor.compareTo(OrmDecimal.ZERO) == 0) {
            baseUnitFactor = OrmDecimal.ONE;
        }

        return baseUnitFactor;
    }

    /**
     * The unit must be non-null because its type is read at once. Weight, Volume, Area, Length,
     * Information and Engineering count as measures; Piece, Package and a null type do not.
     */
    public boolean isMeasureUnit(OrmProductUnit unit) {
        OrmProductUnitType type = unit.getType();

        if (type != null) {
            return (
                    type.equals(OrmProductUnitType.Weight) ||
                            type.equals(OrmProductUnitType.Volume) ||
                            type.equals(OrmProductUnitType.Area) ||
                            type.equals(OrmProductUnitType.Length) ||
                            type.equals(OrmProductUnitType.Information) ||
                            type.equals(OrmProductUnitType.Engineering)
            );
        }

        return false;
    }
    // endregion
}
