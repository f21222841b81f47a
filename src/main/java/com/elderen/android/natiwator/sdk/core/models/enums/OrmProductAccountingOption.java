/*
 * Defines the product accounting options as OrmEnumeration constants. Each is built from a name, a
 * key, an alias and a title, and passed through register, whose return value becomes the public
 * constant. Two static sets are built from those constants: the supported options, which drive
 * lookup by id, membership tests and marking checks, and the two tobacco options. Lookup by id
 * falls back to Standart rather than null. getBytes gives one two-byte marker for Standart and
 * another for every other option, and CREATOR with the Parcel constructor lets instances travel as
 * Parcelables.
 */
package com.elderen.android.natiwator.sdk.core.models.enums;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderen.android.sdk.core.models.core.OrmEnumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class OrmProductAccountingOption extends OrmEnumeration {

    /**
     * Standart is the fallback of safeValueOf and is kept out of supportedTrackingTypes, so it
     * reports isSupported false and is the only option for which getBytes yields two zero bytes.
     */
    public static final OrmProductAccountingOption Standart = register(new OrmProductAccountingOption("Standart", "product_accounting_options.standart", "ОбычныйТовар", "Обычный товар"));
    public static final OrmProductAccountingOption TobaccoProducts = register(new OrmProductAccountingOption("TobaccoProducts", "product_accounting_options.tobacco_products", "Табак", "Табак"));
    public static final OrmProductAccountingOption ShoeProducts = register(new OrmProductAccountingOption("ShoeProducts", "product_accounting_options.shoe_products", "Обувь", "Обувь"));
    public static final OrmProductAccountingOption AltTobaccoProducts = register(new OrmProductAccountingOption("AltTobaccoProducts", "product_accounting_options.alt_tobacco_products", "АльтТабак", "Альт. Табак"));
    public static final OrmProductAccountingOption TireProducts = register(new OrmProductAccountingOption("TireProducts", "product_accounting_options.tire_products", "Шины", "Шины"));
    public static final OrmProductAccountingOption PerfumeryProducts = register(new OrmProductAccountingOption("PerfumeryProducts", "product_accounting_options.perfumery_products", "Парфюмерия", "Парфюмерия"));
    public static final OrmProductAccountingOption LightIndustryProducts = register(new OrmProductAccountingOption("LightIndustryProducts", "product_accounting_options.light_industry_products", "ОдеждаИБелье", "Одежда и белье"));
    public static final OrmProductAccountingOption PhotoEquipmentProducts = register(new OrmProductAccountingOption("PhotoEquipmentProducts", "product_accounting_options.photo_equipment_products", "Фототехника", "Фототехника"));
    public static final OrmProductAccountingOption MilkProducts = register(new OrmProductAccountingOption("MilkProducts", "product_accounting_options.milk_products", "МолочнаяПродукция", "Молочная продукция"));
    public static final OrmProductAccountingOption WaterProducts = register(new OrmProductAccountingOption("WaterProducts", "product_accounting_options.water_products", "Вода", "Вода"));
    public static final OrmProductAccountingOption BeerProducts = register(new OrmProductAccountingOption("BeerProducts", "product_accounting_options.beer_products", "ПивоИСлабоалкогольныеНапитки", "Пиво и слабоалкогольные напитки"));
    public static final OrmProductAccountingOption AlcoholProducts = register(new OrmProductAccountingOption("AlcoholProducts", "product_accounting_options.alcohol_products", "Алкоголь", "Алкоголь"));
    public static final OrmProductAccountingOption BeerKegMarkedProducts = register(new OrmProductAccountingOption("BeerKegMarkedProducts", "product_accounting_options.beer_keg_marked_products", "МаркированноеПивоКеги", "Маркированное пиво (Кеги)"));
    public static final OrmProductAccountingOption BeerMarkedProducts = register(new OrmProductAccountingOption("BeerMarkedProducts", "product_accounting_options.beer_marked_products", "МаркированноеПиво", "Маркированное пиво"));
    public static final OrmProductAccountingOption SoftDrinkProducts = register(new OrmProductAccountingOption("SoftDrinkProducts", "product_accounting_options.soft_drink_products", "СокиИБезалкогольныеНапитки", "Соки и безалкогольные напитки"));
    public static final OrmProductAccountingOption MedicineProducts = register(new OrmProductAccountingOption("MedicineProducts", "product_accounting_options.medicine_products", "Лекарства", "Лекарства"));
    public static final OrmProductAccountingOption DietarySupplementsProducts = register(new OrmProductAccountingOption("DietarySupplementsProducts", "product_accounting_options.dietary_supplements_products", "БАДы", "БАДы (биоактивные добавки)"));
    public static final OrmProductAccountingOption AntisepticProducts = register(new OrmProductAccountingOption("AntisepticProducts", "product_accounting_options.antiseptic_products", "Антисептики", "Антисептики"));
    public static final OrmProductAccountingOption JewelryProducts = register(new OrmProductAccountingOption("JewelryProducts", "product_accounting_options.jewelry_products", "ЮвелирныеИзделия", "Ювелирные изделия"));
    public static final OrmProductAccountingOption FurProducts = register(new OrmProductAccountingOption("FurProducts", "product_accounting_options.fur_products", "ШубыИМеховыеИзделия", "Шубы и меховые изделия"));
    public static final OrmProductAccountingOption BikeProducts = register(new OrmProductAccountingOption("BikeProducts", "product_accounting_options.bike_products", "ВелосипедныеТовары", "Велосипедные товары"));
    public static final OrmProductAccountingOption MedicalDevicesProducts = register(new OrmProductAccountingOption("MedicalDevicesProducts", "product_accounting_options.medical_devices_products", "МедицинскиеИзделия", "Медицинские изделия"));
    public static final OrmProductAccountingOption WheelchairsProducts = register(new OrmProductAccountingOption("WheelchairsProducts", "product_accounting_options.wheelchairs_products", "КреслаКоляски", "Кресла-коляски"));
    /**
     * This and the next lottery option are declared but left out of supportedTrackingTypes, so
     * safeValueOf maps their ids to Standart and isSupported is false for them.
     */
    public static final OrmProductAccountingOption LotteryTicketProducts = register(new OrmProductAccountingOption("LotteryTicketProducts", "product_accounting_options.lottery_ticket_products", "ЛотерейныйБилет", "Лотерейный билет"));
    public static final OrmProductAccountingOption LotteryPrizeProducts = register(new OrmProductAccountingOption("LotteryPrizeProducts", "product_accounting_options.lottery_prize_products", "ВыигрышВЛотерею", "Выигрыш в лотерею"));
    public static final OrmProductAccountingOption VetpharmaProducts = register(new OrmProductAccountingOption("VetpharmaProducts", "product_accounting_options.vetpharma_products", "ВетеринарныеПрепараты", "Ветеринарные препараты"));
    public static final OrmProductAccountingOption SeaFoodProducts = register(new OrmProductAccountingOption("SeaFoodProducts", "product_accounting_options.sea_food_products", "Морепродукты", "Морепродукты"));
    public static final OrmProductAccountingOption PetFoodProducts = register(new OrmProductAccountingOption("PetFoodProducts", "product_accounting_options.pet_food_products", "КормаДляЖивотных", "Корма для животных"));
    public static final OrmProductAccountingOption VegetableOilProducts = register(new OrmProductAccountingOption("VegetableOilProducts", "product_accounting_options.vegetable_oil_products", "РастительныеМасла", "Растительные масла"));
    public static final OrmProductAccountingOption FurSlpProducts = register(new OrmProductAccountingOption("FurSlpProducts", "product_accounting_options.furslp_products", "НатуральныйМех", "Натуральный мех"));
    public static final OrmProductAccountingOption AutoFluidsProducts = register(new OrmProductAccountingOption("AutoFluidsProducts", "product_accounting_options.auto_fluids_products", "АвтомобильныеЖидкости", "Автомобильные жидкости"));
    public static final OrmProductAccountingOption ChemistryProducts = register(new OrmProductAccountingOption("ChemistryProducts", "product_accounting_options.chemistry_products", "БытоваяХимияИКосметика", "Бытовая химия и косметика"));
    /**
     * Rebuilds an option from a Parcel through the Parcel constructor, so each call yields a new
     * object that is never identical (==) to one of the constants above; set lookups such as
     * isSupported then depend on the equals and hashCode inherited from the base class.
     */
    public static final Parcelable.Creator<OrmProductAccountingOption> CREATOR = new Parcelable.Creator<OrmProductAccountingOption>() {
        public OrmProductAccountingOption createFromParcel(Parcel parcel) {
            return new OrmProductAccountingOption(parcel);
        }

        public OrmProductAccountingOption[] newArray(int size) {
            return new OrmProductAccountingOption[size];
        }
    };
    /**
     * Holds 29 of the 32 constants, all but Standart, LotteryTicketProducts and
     * LotteryPrizeProducts. It must stay declared after the constants: static fields initialise in
     * textual order, and moved above them it would be filled with nulls. As a HashSet it iterates
     * in no declaration order, which safeValueOf and getSupportedTrackingTypes both inherit.
     */
    private static final Set<OrmProductAccountingOption> supportedTrackingTypes = new HashSet<>(Arrays.asList(new OrmProductAccountingOption[]{TobaccoProducts, ShoeProducts, AltTobaccoProducts, TireProducts, PerfumeryProducts, LightIndustryProducts, PhotoEquipmentProducts, MilkProducts, WaterProducts, BeerProducts, AlcoholProducts, BeerKegMarkedProducts, BeerMarkedProducts, SoftDrinkProducts, MedicineProducts, DietarySupplementsProducts, AntisepticProducts, JewelryProducts, FurProducts, BikeProducts, MedicalDevicesProducts, WheelchairsProducts, VetpharmaProducts, SeaFoodProducts, PetFoodProducts, VegetableOilProducts, FurSlpProducts, AutoFluidsProducts, ChemistryProducts}));
    /**
     * Groups the two tobacco options and, like the set above, relies on being declared after those
     * constants.
     */
    private static final Set<OrmProductAccountingOption> allTobaccoGroupPackSet = new HashSet<>(Arrays.asList(new OrmProductAccountingOption[]{AltTobaccoProducts, TobaccoProducts}));

    /**
     * Because the class is final, only this package can call this; the four strings reach the base
     * class in the order name, key, alias, title, as every constant above passes them.
     */
    protected OrmProductAccountingOption(String name, String key, String alias, String title) {
        super(name, key, alias, title);
    }

    public OrmProductAccountingOption(Parcel parcel) {
        super(parcel);
    }

    /**
     * Copies the supported set into a new ArrayList on each call, so callers may change the list
     * without touching the set; element order follows HashSet iteration, not the declaration order
     * above.
     */
    public static List<OrmProductAccountingOption> getSupportedTrackingTypes() {
        return new ArrayList<>(supportedTrackingTypes);
    }

    /**
     * Returns the shared set itself rather than a copy, so a change one caller makes to it is seen
     * by every later caller.
     */
    public static Set<OrmProductAccountingOption> getAllTobaccoGroupPackSet() {
        return allTobaccoGroupPackSet;
    }

    /**
     * Returns the supported option whose getId() equals id. Any other input, such as an unknown
     * id or the id of Standart or a lottery option, yields Standart, never null.
     */
    public static OrmProductAccountingOption safeValueOf(String id) {
        // Scans the supported options linearly, comparing ids with Objects.equals, which accepts a
        // null on either side without throwing; the first match in HashSet iteration order wins.
        Iterator<OrmProductAccountingOption> it = supportedTrackingTypes.iterator();
        while (it.hasNext()) {
            OrmProductAccountingOption trackingType = it.next();
            if (Objects.equals(trackingType.getId(), id)) {
                return trackingType;
            }
        }
        return Standart;
    }

    public boolean isSupported() {
        // True for the 29 options in supportedTrackingTypes and false for Standart and the two
        // lottery options, decided by set membership through the inherited equals and hashCode.
        return supportedTrackingTypes.contains(this);
    }

    /**
     * The result does not depend on this instance. It is true only when id is non-null and
     * resolves to a supported option, and null returns false before any lookup.
     */
    public boolean isMarking(String id) {
        // The null check short-circuits first; otherwise an id matching no supported option falls
        // back to Standart, which fails isSupported, while passing TobaccoProducts.getId() finds a
        // supported option and yields true.
        return id != null && safeValueOf(id).isSupported();
    }

    public byte[] getBytes() {
        // Compares with equals, not identity, so an instance rebuilt through CREATOR that equals
        // Standart also gets two zero bytes; every other option gets the ASCII bytes 'D' and 'M'
        // (68 and 77). A new array is built on each call, so callers may modify it.
        return equals(Standart) ? new byte[]{0, 0} : new byte[]{'D', 'M'};
    }
}
