/* Stand-in for WebObjects' com.webobjects.eoaccess.EOSQLExpressionFactory: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.lang.reflect.InvocationTargetException;

/** Makes SQL expressions of the adaptor's expression class. */
public class EOSQLExpressionFactory {
	private final EOAdaptor _adaptor;

	public EOSQLExpressionFactory(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public Class expressionClass() {
		return _adaptor.expressionClass();
	}

	public EOSQLExpression createExpression(EOEntity entity) {
		Class<?> expressionClass = expressionClass();
		try {
			return (EOSQLExpression)expressionClass.getConstructor(EOEntity.class).newInstance(entity);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an expression of class " + expressionClass.getName() + ": " + e, e);
		}
	}

	public EOSQLExpression expressionForString(String string) {
		EOSQLExpression expression = createExpression(null);
		expression.setStatement(string);
		return expression;
	}

	public EOSQLExpression expressionForEntity(EOEntity entity) {
		return createExpression(entity);
	}

	public EOSQLExpression insertStatementForRow(NSDictionary row, EOEntity entity) {
		EOSQLExpression expression = createExpression(entity);
		expression.prepareInsertExpressionWithRow(row);
		return expression;
	}

	public EOSQLExpression updateStatementForRow(NSDictionary row, EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression expression = createExpression(entity);
		expression.prepareUpdateExpressionWithRow(row, qualifier);
		return expression;
	}

	public EOSQLExpression deleteStatementWithQualifier(EOQualifier qualifier, EOEntity entity) {
		EOSQLExpression expression = createExpression(entity);
		expression.prepareDeleteExpressionForQualifier(qualifier);
		return expression;
	}

	public EOSQLExpression selectStatementForAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification, EOEntity entity) {
		EOSQLExpression expression = createExpression(entity);
		expression.prepareSelectExpressionWithAttributes(attributes, lock, fetchSpecification);
		return expression;
	}
}
