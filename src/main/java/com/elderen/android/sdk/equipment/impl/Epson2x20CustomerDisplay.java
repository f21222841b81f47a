/*
 * Sets the Epson customer display up for a screen of two lines of twenty characters each, reported
 * through getLineCount and getLineColumnCount. All other behaviour is inherited.
 */
package com.elderen.android.sdk.equipment.impl;

import com.elderen.android.sdk.equipment.EpsonCustomerDisplay;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class Epson2x20CustomerDisplay extends EpsonCustomerDisplay {
	

	public Epson2x20CustomerDisplay(ClientHelper clientHelper) {
		super(clientHelper);
	}

	@Override
	public int getLineColumnCount() {
		return 20;
	}
	
	@Override
	public int getLineCount() {
		return 2;
	}
    @Override
    public String getDriverName() {
        return "Дисплей покупателя (2x20)";
    }
}
