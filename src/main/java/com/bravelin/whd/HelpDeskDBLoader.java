package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDBUpdater;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Loads the help desk's EOModel with the prototypes of the configured database, brings a
 * database up to date with it, and writes the model files out.
 * The models folder holds dbwhd.eomodeld and, per JDBC subprotocol,
 * &lt;subprotocol&gt;/prototypes.eomodeld.
 */
public class HelpDeskDBLoader {

	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDBLoader.class);

	public static final String MODEL_NAME = "dbwhd";

	public static final String MODELS_FOLDER = "Models";

	public static final String FIRST_ROWS_FILE = "FirstRows.plist";

	/**
	 * Loads the model on the first call; each call swaps in the prototypes of the currently
	 * saved database and hands the model that database's connection, dropping the connections
	 * made to the one before.
	 */
	public static synchronized void loadModelsWithPrototypeReplacement() {
		MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor =
				new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
		String modelsDir = modelsFolder().getPath();

		EOModel model = EOModelGroup.defaultGroup().modelNamed(MODEL_NAME);
		if (model == null) {
			model = MDSDatabaseUtils.modelFromPath(modelsDir + File.separator + MODEL_NAME + ".eomodeld");
			EOModelGroup.defaultGroup().addModel(model);
		} else {
			MDSDatabaseUtils.terminateDatabaseConnection();
		}
		_logger.info("Loading model '" + MODEL_NAME + "' with the " + descriptor.subprotocol + " prototypes...");
		MDSDatabaseUtils.swapInPrototypesForSubprotocol(model, descriptor.subprotocol, modelsDir);
		model.setConnectionDictionary(descriptor.connectionDictionary(model.connectionDictionary()));
	}

	/**
	 * Creates the missing tables and columns of the model, then brings the data up to the
	 * application's version (a new database gets its first rows there and from FIRST_ROWS_FILE).
	 */
	public static void updateDatabase(MDSProgressStatus status) throws Throwable {
		loadModelsWithPrototypeReplacement();
		MDSDBUpdater.updateDatabaseWithModelNamed(MODEL_NAME, status);
		new HelpDeskDataUpdater().updateData(status);
		insertFirstRows();
	}

	/**
	 * Inserts the rows of FIRST_ROWS_FILE of each entity that has no rows yet. A dictionary value
	 * sets a to-one relationship to the destination matching its keys and values.
	 */
	private static void insertFirstRows() throws IOException {
		NSDictionary rowsByEntity;
		try (InputStream in = HelpDeskDBLoader.class.getClassLoader().getResourceAsStream(FIRST_ROWS_FILE)) {
			rowsByEntity = (NSDictionary) NSPropertyListSerialization.propertyListFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		EOEditingContext ec = new MDSAutoLockingEditingContext();
		for (Object entityName : rowsByEntity.allKeys()) {
			if (EOUtilities.objectsForEntityNamed(ec, (String) entityName).count() > 0) {
				continue;
			}
			_logger.info("Inserting the first rows of " + entityName + "...");
			for (Object row : (NSArray) rowsByEntity.objectForKey(entityName)) {
				EOEnterpriseObject eo = EOUtilities.createAndInsertInstance(ec, (String) entityName);
				NSDictionary values = (NSDictionary) row;
				for (Object key : values.allKeys()) {
					Object value = values.objectForKey(key);
					if (value instanceof NSDictionary) {
						EOClassDescription destination = eo.classDescription().classDescriptionForDestinationKey((String) key);
						NSMutableDictionary match = new NSMutableDictionary();
						for (Object destinationKey : ((NSDictionary) value).allKeys()) {
							match.setObjectForKey(destination.validateValueForKey(((NSDictionary) value).objectForKey(destinationKey), (String) destinationKey), destinationKey);
						}
						eo.addObjectToBothSidesOfRelationshipWithKey(EOUtilities.objectMatchingValues(ec, destination.entityName(), match), (String) key);
					} else {
						eo.validateTakeValueForKeyPath(value, (String) key);
					}
				}
			}
		}
		ec.saveChanges();
	}

	/**
	 * Writes the model and the prototypes of the configured database into outputDir.
	 */
	public static void generateModelFiles(String outputDir) throws IOException {
		String subprotocol = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor().subprotocol;
		Path models = modelsFolder().toPath();
		_copyFolder(models.resolve(MODEL_NAME + ".eomodeld"), new File(outputDir, MODEL_NAME + ".eomodeld").toPath());
		_copyFolder(models.resolve(subprotocol).resolve("prototypes.eomodeld"), new File(outputDir, "prototypes.eomodeld").toPath());
	}

	private static void _copyFolder(Path from, Path to) throws IOException {
		Files.createDirectories(to);
		try (Stream<Path> files = Files.list(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** The models folder on the class path. */
	public static File modelsFolder() {
		URL url = HelpDeskDBLoader.class.getClassLoader().getResource(MODELS_FOLDER);
		if (url == null) {
			throw new IllegalStateException("No folder '" + MODELS_FOLDER + "' on the class path.");
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
