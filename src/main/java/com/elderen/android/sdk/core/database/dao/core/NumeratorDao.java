/*
 * Builds the next code for a numerator. It takes the next counter from NumeratorSequenceDao,
 * formats it either as a bare number or as prefix, filler, number and suffix, and rejects codes
 * longer than the numerator's number length. Through nextSequenceValue, each call also saves the
 * incremented counter and records it on the model's hook context.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.core.models.enums.OrmNumeratorNumberType;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.Locale;

public class NumeratorDao extends ObjectDao<OrmNumerator> {

  public NumeratorDao(Class<OrmNumerator> numeratorClass) throws SQLException {
    super(numeratorClass);
  }

  public NumeratorDao(ConnectionSource connectionSource, Class<OrmNumerator> numeratorClass) throws SQLException {
    super(connectionSource, numeratorClass);
  }

  /**
   * Gets the next sequence value and builds the code from it. The Number type uses the sequence's
   * value as text; other types build prefix, filler, number, suffix. Any result longer than
   * numberLength throws.
   */
  public <T extends OrmModel> String nextNumber(OrmNumerator numerator, T data) throws SQLException {
    // Получим последовательность для данной модели
    NumeratorSequenceDao dao = (NumeratorSequenceDao) ProjectHelper.instance().getDao(OrmNumeratorSequence.class);
    // The sequence is already incremented and saved at this point, so a code rejected below for
    // its length still uses up a value.
    OrmNumeratorSequence nextSequence = dao.nextSequenceValue(numerator, data);
    // Формируем номер
    String loadedCode;
    OrmDecimal numberLength = numerator.getNumberLength();
    if (numerator.getNumberType().equals(OrmNumeratorNumberType.Number)) {
      loadedCode = StringHelper.toString(nextSequence.getSequenceValue());
    } else {
      String prefix = numerator.getNumberPrefix();
      String postfix = numerator.getNumberSuffix();
      String number = String.valueOf(nextSequence.getSequenceValue());
      String filler = numerator.getNumberFormatFiller();

      OrmDecimal fillerLength = OrmDecimal.ZERO;
      if (numerator.isFixedNumberLength()) {
        // Worked example: prefix "INV-", no suffix, value 42 and length 10 give an actual length
        // of 2 + 4 = 6, so fillerLength is 4.
        OrmDecimal actualLength = OrmDecimal.valueOf(Integer.valueOf(number.length()));
        if (prefix != null) {
          actualLength = actualLength.add(OrmDecimal.valueOf(Integer.valueOf(prefix.length())));
        }
        if (postfix != null) {
          actualLength = actualLength.add(OrmDecimal.valueOf(Integer.valueOf(postfix.length())));
        }
        // max(ZERO) keeps the filler count from going negative when the parts already exceed the
        // length; the length check below then rejects the code.
        fillerLength = numberLength.subtract(actualLength).max(OrmDecimal.ZERO);
      }

      StringBuilder sb = new StringBuilder();
      if (prefix != null && prefix.length() > 0) {
        sb.append(prefix);
      }
      if (fillerLength.compareTo(OrmDecimal.ZERO) > 0) {
        for (int i = 0; i < fillerLength.intValue(); i++) {
          // The filler string is repeated fillerLength times, so the example gives "INV-000042"
          // with filler "0"; a filler of several characters adds that many characters per repeat.
          sb.append(filler);
        }
      }
      sb.append(number);
      if (postfix != null && postfix.length() > 0) {
        sb.append(postfix);
      }
      loadedCode = sb.toString();
    }
    OrmDecimal loadedCodeLength = OrmDecimal.valueOf(Integer.valueOf(loadedCode.length()));

    OrmDecimal codeLength = numberLength;

    // The limit applies to both number types, so a code of non-fixed length is also capped by
    // numberLength; the exception message carries the code, the numerator and the limit.
    if (loadedCodeLength.compareTo(codeLength) > 0) { //loadedCode.length() > codeLength
      throw new RuntimeException((String.format(Locale.getDefault(), "Длина кода '%1$s' нумератора '%2$s' превышает допустимую длину %3$d кода", loadedCode, StringHelper.toString(numerator), codeLength.intValue())));
    }
    return loadedCode;
  }
}
