/*
 * Keeps one counter row per numerator, and per model simple name for non-shared numerators, and
 * hands out the next value. nextSequenceValue checks that the numerator is allowed for the model
 * and finds or creates the counter row. A new row is seeded from the highest number already used
 * in matching documents; the value is then incremented, saved and recorded on the model's hook
 * context. resetSequenceValue deletes a numerator's rows, so the next call seeds again.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumeratorSequenceDao extends InformationRegisterDao<OrmNumeratorSequence> {

  public NumeratorSequenceDao(Class<OrmNumeratorSequence> numeratorClass) throws SQLException {
    super(numeratorClass);
  }

  public NumeratorSequenceDao(ConnectionSource connectionSource, Class<OrmNumeratorSequence> numeratorClass) throws SQLException {
    super(connectionSource, numeratorClass);
  }

  /**
   * A null or empty model list, or one containing "*", admits every model. Otherwise the simple
   * name of the class or of one of its superclasses must be listed. The list may be in any
   * order.
   */
  private boolean validateNumerator(OrmNumerator numerator, Class<?> dataClass) {
    if (numerator == null) return false;
    if (numerator.getModelList() == null) return true;
    if (numerator.getModelList().length == 0) return true;
    if (Arrays.asList(numerator.getModelList()).contains("*")) return true;
    // A null class never matches in the loop below, so null data passes only through the checks
    // above.
    Class<?> currentClass = dataClass;
    while (currentClass != null) {
      // Only simple names are compared, so same-named classes in different packages match alike,
      // and listing a superclass admits all of its subclasses.
      if (Arrays.asList(numerator.getModelList()).contains(currentClass.getSimpleName())) {
        return true;
      }
      currentClass = currentClass.getSuperclass();
    }
    return false;
  }

  public <T extends OrmModel> OrmNumeratorSequence nextSequenceValue(OrmNumerator numerator, T data) throws SQLException {
    Class<?> dataClass = (data != null ? data.getClass() : null);
    // Shared numerators skip the model check and use one counter for all models.
    if (!numerator.isShared()) {
      if (!validateNumerator(numerator, dataClass)) {
        if (data != null) {
          throw new RuntimeException((String.format(Locale.getDefault(), "Нумератор '%1$s' недоступен для модели '%2$s'", StringHelper.toString(numerator), data.getClass().getCanonicalName())));
        } else {
          throw new RuntimeException((String.format(Locale.getDefault(), "Нумератор '%s' недоступен", StringHelper.toString(numerator))));
        }
      }
    }
    String modelClass = null;
    if (!numerator.isShared()) {
      // For non-shared numerators the model key is the simple class name. With null data it stays
      // null, as for shared numerators, so both use the row whose model is null.
      if (dataClass != null) {
        modelClass = dataClass.getSimpleName();
      }
    }
    QueryBuilder<OrmNumeratorSequence, UUID> queryBuilder = queryBuilder();
    Where<OrmNumeratorSequence, UUID> where = queryBuilder.where();
    where.eq("numerator", numerator);
    // A null model is matched with IS NULL because in SQL an equality test never matches a null
    // column.
    if (modelClass != null) {
      where.and().eq("model", modelClass);
    } else {
      where.and().isNull("model");
    }
    OrmNumeratorSequence sequence = queryBuilder.queryForFirst();
    if (sequence == null) {
      sequence = new OrmNumeratorSequence();
      sequence.setNumerator(numerator);
      sequence.setModel(modelClass);
      // Start from the highest number already used by documents of this model
      int maxValue = 0;
      // Failures while seeding are printed and ignored, and the new row then lacks the seed from
      // documents.
      try {
        // Only document models are searched; for other models the seed stays 0, so the first value
        // handed out is 1.
        Class<?> foundClass = ProjectHelper.instance().parseModelName(modelClass);
        if (foundClass != null) {
          if (OrmDocument.class.isAssignableFrom(foundClass)) {
            DocumentDao dao = (DocumentDao) ProjectHelper.instance().getDao(foundClass);
            if (dao != null) {
              QueryBuilder documentQueryBuilder = dao.queryBuilder();
              Where documentWhere = documentQueryBuilder.where();
              // The LIKE pattern is prefix%suffix, bound as a SelectArg parameter; a null prefix
              // or suffix becomes empty.
              String number = StringHelper.toString(numerator.getNumberPrefix(), "") + "%" + StringHelper.toString(numerator.getNumberSuffix(), "");
              documentWhere.like("sequence_number", new SelectArg(number));
              // Orders by the number with prefix and suffix stripped and cast to an integer, so
              // with prefix "A-" the value "A-10" sorts above "A-9". Single quotes are doubled
              // because the parts go into the SQL text as literals.
              String orderByRaw = String.format(Locale.getDefault(), "CAST(REPLACE(REPLACE(%s, '%s', ''), '%s', '') AS INTEGER) DESC", "sequence_number", StringHelper.toString(numerator.getNumberPrefix(), "").replace("'", "''"), StringHelper.toString(numerator.getNumberSuffix(), "").replace("'", "''"));
              documentQueryBuilder.orderByRaw(orderByRaw);
              OrmDocument document = (OrmDocument) documentQueryBuilder.queryForFirst();
              if (document != null) {
                number = document.getSequenceNumber();
                if (numerator.getNumberPrefix() != null) {
                  number = number.replace(numerator.getNumberPrefix(), "");
                }
                if (numerator.getNumberSuffix() != null) {
                  number = number.replace(numerator.getNumberSuffix(), "");
                }
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(number);
                // The largest digit run left after stripping wins; prefix "A-" and number "A-0017"
                // give 17, so the counter is seeded with 17 and the first value handed out is 18.
                while (matcher.find()) {
                  try {
                    int value = Integer.parseInt(matcher.group());
                    maxValue = Math.max(value, maxValue);
                  } catch (NumberFormatException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }
        }
        sequence.setSequenceValue(maxValue);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // New and existing rows are incremented alike, and createOrUpdate then saves the row with
    // observer notification.
    sequence.setSequenceValue(sequence.getSequenceValue() + 1);
    createOrUpdate(sequence);
    if (data != null) {
      OrmModel.HookContext context = data.getHookContext();
      if (context == null) {
        context = new OrmModel.HookContext();
        data.setHookContext(context);
      }
      // Stores the numerator and the counter row on the model's hook context, creating the context
      // if there is none.
      context.setNumerator(numerator);
      context.setNumeratorSequence(sequence);
    }
    return sequence;
  }

  public boolean resetSequenceValue(OrmNumerator numerator) throws SQLException {
    DeleteBuilder<OrmNumeratorSequence, UUID> deleteBuilder = deleteBuilder();
    Where<OrmNumeratorSequence, UUID> where = deleteBuilder.where();
    where.eq("numerator", numerator);
    // Removes the rows for every model of this numerator, and the next nextSequenceValue seeds
    // again from documents; the method returns true after any delete that does not throw.
    deleteBuilder.delete();
    return true;
  }

  @Override
  public boolean isPeriodical() {
    return false;
  }

  @Override
  public boolean isSubordinate() {
    return false;
  }
}
