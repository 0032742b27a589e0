/*
 * Defines the FAQ import and export columns and shares one column array between an Importer and a
 * TsvExporter, so imports and exports use the same column layout. A post-processor on the Answer
 * column checks the current tech's approval permission. It then records that tech as creator or
 * updater and stamps the FAQ date.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSTimestamp;

public class FaqImporter implements HelpDeskImporter, HelpDeskExporter  {
  private Importer _importer;
  private TsvExporter _tsvExporter;
  private Tech _currentTech;
  
  public FaqImporter(Preference aPreference, Tech aCurrentTech) {
    _currentTech = aCurrentTech;

    // _faqPostProcessor is already set when this array is built, because instance field
    // initializers run before the constructor body.
    ImporterColumn[] cols = new ImporterColumn[] {
    
      new ImporterAttribute("FAQ Number", false, true, true, IntegerParser.instance, "faqId"),
      
      // Category path
      new ImporterRelationship("Category (semicolon delimited--e.g., Software; Microsoft Office)", true, StringParser.instance, "problemtype", "ProblemType", "problemTypeName",
      new HelpDeskImportUtils.ProblemTypeLocator(_currentTech), null),

      // Approved? (boolean)
      new ImporterAttribute("Approved? (Y/N)", false, false, false, BooleanIntegerParser.instance, "approved"),
      
      // Question
      new ImporterAttribute("Question", true, false, false, StringParser.instance, "question"),
      
      // Answer (String parser)
      new ImporterAttribute("Answer", true, false, false, StringParser.instance, "answer", _faqPostProcessor),
      
      // Techs only?
      new ImporterAttribute("Techs Only? (Y/N)", false, false, false, BooleanIntegerParser.instance, "isPrivate"),
      
      HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("faqId", _currentTech.isAdmin())
    };
    
    _importer = new Importer("FAQ", cols );
    _tsvExporter = new TsvExporter("FAQ", cols, "faq_export");
  }
  
  public TsvExporter exporter() {
    return _tsvExporter;
  }

  public Importer importer() {
    return _importer;
  }
  
  public String templateFilename() {
    return "faq_import_template"; 
  }  
  
  private ImporterColumnPostProcessor _faqPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      FAQ aFAQ = (FAQ)baseObject;
      if (aFAQ != null) {
        // Copies the current tech into the FAQ's editing context, so the relationships set below
        // link objects of one context.
        Tech localTech = (Tech)EOUtilities.localInstanceOfObject(aFAQ.editingContext(), _currentTech);
        // An FAQ marked approved (1) is rejected unless the tech may edit approved FAQs; the
        // exception is thrown before any creator, updater or date change.
        if (new Integer(1).equals(aFAQ.approved()) && !localTech.canEditApprovedFaqs()) {
          throw new ImporterException("Cannot import FAQs as approved without permission to edit approved FAQs.");
        }
        // An FAQ without a creator gets the tech as creator; otherwise the tech is recorded as
        // updater.
        if (aFAQ.techCreator() == null) {
          aFAQ.setTechCreator(localTech);
        } else {
          aFAQ.setTechUpdater(localTech);
        }
      
        // And use this date as the "update date" for the FAQ
        aFAQ.setDate(new NSTimestamp());
      }
    }
  };
  
}
