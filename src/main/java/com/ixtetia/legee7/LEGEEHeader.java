/*
 * LEGEE7 subclass that marks itself as the header model when constructed.
 */
package com.ixtetia.legee7;

import com.calverex.smart.sdk.api.IDevListener;

public class LEGEEHeader extends LEGEE7 implements IDevListener {

    LEGEEHeader()
    {
        legeeModel = LegeeModel.Model_LEGEE_HEADER;

    }
}
