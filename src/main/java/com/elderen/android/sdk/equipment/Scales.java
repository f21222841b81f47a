/*
 * Base for scale drivers that fixes the type to SCALES and remembers the most recent weight,
 * starting at zero. Subclasses connect, fetch a weight, parse raw bytes into a weight and write
 * bytes. When they call setLastWeight, the value is stored and announced.
 */
package com.elderen.android.sdk.equipment;

import androidx.annotation.NonNull;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ClientHelper;

import io.reactivex.Completable;
import io.reactivex.Single;

public abstract class Scales<T> extends Equipment<T> {

    protected class OnWeightChanged {
        private Scales equipment;
        private OrmDecimal weight;

        public OnWeightChanged(Scales equipment, OrmDecimal weight) {
            this.equipment = equipment;
            this.weight = weight;
        }

        public Scales getEquipment() {
            return equipment;
        }

        public OrmDecimal getWeight() {
            return weight;
        }
    }

    private OrmDecimal lastWeight = OrmDecimal.ZERO;

    public Scales(ClientHelper clientHelper) {
        super(clientHelper);
    }

    public Scales(ClientHelper clientHelper, T options) {
        super(clientHelper, options);
    }

    @NonNull
    @Override
    public EquipmentHelper.EquipmentType getType() {
        return EquipmentHelper.EquipmentType.SCALES;
    }

    @NonNull
    protected OrmDecimal getLastWeight() {
        return lastWeight;
    }

    /**
     * Stores first, then posts an OnWeightChanged carrying this scale and the new weight on the
     * platform event bus, so subscribers reading getLastWeight see the same value.
     */
    protected void setLastWeight(OrmDecimal weight) {
        lastWeight = weight;
        ElderenPlatform.instance().getEventBus().post(new OnWeightChanged(this, lastWeight));
    }

    public abstract Single<OrmDecimal> fetchWeight();

    protected abstract Completable onConnected(T options);

    protected abstract OrmDecimal parseRawWeight(byte[] bytes);

    public abstract Completable write(byte[] bytes);

}
