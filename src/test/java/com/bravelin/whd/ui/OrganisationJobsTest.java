/*
 * Drives the organisation setup pages of the web UI through one TestHost browser. The browser
 * signs in once as admin against a new database, and each job is checked by fetching the saved
 * rows in a fresh editing context. A job opens a list page, clicks its new action, embeds the
 * matching detail panel with detail(), fills in the edited object and clicks save. Validation is
 * usually checked first by saving with a required value missing. Every panel made by detail()
 * reports into one shared DialogMessage, which is cleared each time a panel is made, and each test
 * uses its own names because all tests share the database.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.*;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.junit.BeforeClass;
import org.junit.Test;

/** Organisation setup jobs from the web UI's start, signed in as the admin tech. */
public class OrganisationJobsTest {

    /**
     * Set once in start() and used by every test and helper, so all jobs run in the same signed-in
     * admin session.
     */
    static TestHost browser;
    /**
     * Bound as dialogMessageObject of each panel built by detail(); tests read it after a click to
     * see the message that panel set.
     */
    static final DialogMessage dialog = new DialogMessage();

    @BeforeClass
    public static void start() throws Throwable {
        // Runs once before any test, then signs in; a failed sign-in assertion fails the whole
        // class.
        TestHost.startWithNewDatabase("whd_organisation");
        browser = signIn("admin", "admin");
    }

    /**
     * Builds a separate TestHost session, independent of the shared browser. The assertion fails
     * unless sign-in answers with the Menubar page, which is how newTechCanSignIn proves a new
     * tech's password works.
     */
    static TestHost signIn(String loginId, String password) {
        TestHost browser = new TestHost();
        assertTrue(browser.signIn(loginId, password) instanceof Menubar);
        return browser;
    }

    /**
     * A new EOEditingContext sees only what was saved, not pending edits in a page's context. Each
     * %@ in the qualifier is filled from values in order, and no sort order is given, so
     * lastObject() on the result picks a definite row only when one row matches.
     */
    static NSArray rows(String entity, String qualifier, Object... values) {
        return new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification(entity,
                EOQualifier.qualifierWithQualifierFormat(qualifier, new NSArray(values)), null));
    }

    /** A detail panel of a list page, bound as the list page's template binds it. */
    @SuppressWarnings("unchecked")
    static <T extends WOComponent> T detail(WOComponent list, String name) {
        // The dialog is shared, so without this a message left by an earlier save or test could
        // satisfy a later assertEquals.
        dialog.clearMessage();
        // NSDictionary takes values first and keys second. The panel's ec, detailItemDG and
        // hideDetail map to the list page's ec, listDG and hideDetail, while dialogMessageObject
        // gets the shared dialog as a fixed value.
        return (T) TestHost.embed(list.pageWithName(name), list, new NSDictionary(
                new Object[] {"ec", "listDG", WOAssociation.associationWithValue(dialog), "hideDetail"},
                new String[] {"ec", "detailItemDG", "dialogMessageObject", "hideDetail"}));
    }

    static <T extends EOEnterpriseObject> T local(EOEditingContext ec, T object) {
        // Enterprise objects can be related only within one editing context, so objects from
        // rows() or the session are brought into the panel's context before being added to an
        // edited object.
        return (T) MDSUtils.localInstanceOfObject(ec, object);
    }

    static Tech admin() {
        // The session's tech lives in the session's context, so callers pass it through local()
        // before relating it.
        return ((Session) browser.context().session()).currentTech();
    }

    /**
     * Creates a location through AllLocations and returns it as saved; callers pass a name no
     * other test uses, since the row is found by name.
     */
    static Location location(String name) {
        AllLocations locations = (AllLocations) browser.page("AllLocations");
        browser.click(locations, "newLocation");
        LocationBasics basics = detail(locations, "LocationBasics");
        basics.aLocation().setLocationName(name);
        browser.click(basics, "save");
        return (Location) rows("Location", "locationName = %@", name).lastObject();
    }

    @Test
    public void locationWithRooms() {
        AllLocations locations = (AllLocations) browser.page("AllLocations");
        browser.click(locations, "newLocation");
        LocationBasics basics = detail(locations, "LocationBasics");
        // Saving before a name is set must give the required-name message; the same unsaved
        // location is then named and saved.
        browser.click(basics, "save");
        assertEquals("You must provide a Location Name.", dialog.message());
        basics.aLocation().setLocationName("Main Campus");
        browser.click(basics, "save");
        assertEquals("The Location was saved successfully.", dialog.message());

        LocationRooms rooms = detail(locations, "LocationRooms");
        // newRoom opens an empty room, and saving it first checks the room-name message.
        browser.click(rooms, "newRoom");
        browser.click(rooms, "save");
        assertEquals("You must provide a Room Name.", dialog.message());
        // Clears the room-name error so the later saves are not judged against it.
        dialog.clearMessage();
        rooms.aRoomToEdit.setRoomName("101");
        // saveAndNew saves the refused room, now named 101, and leaves aRoomToEdit on a fresh room
        // that becomes 102, so exactly 2 rooms are counted.
        browser.click(rooms, "saveAndNew");
        rooms.aRoomToEdit.setRoomName("102");
        browser.click(rooms, "save");
        assertEquals(2, rows("Room", "location.locationName = 'Main Campus'").count());
    }

    @Test
    public void locationGroupWithLocationsAndTechs() {
        Location north = location("North Site");
        LocationGroups groups = (LocationGroups) browser.page("LocationGroups");
        browser.click(groups, "newLocationGroup");
        LocationGroupBasics basics = detail(groups, "LocationGroupBasics");
        browser.click(basics, "save");
        assertEquals("The Location Group must have a Name.", dialog.message());
        basics.aLocationGroup().setName("Sites");
        browser.click(basics, "save");

        LocationGroupLocations members = detail(groups, "LocationGroupLocations");
        browser.click(members, "addLocation");
        // North Site was read in a fresh context, so it is made local to the panel's context
        // before being added to the selection.
        members.selectedLocations.addObject(local(members.ec(), north));
        browser.click(members, "save");
        LocationGroupTechs techs = detail(groups, "LocationGroupTechs");
        browser.click(techs, "editTechs");
        // Adds the admin to the group's clients and sets the inverse relationship too, as the
        // panel would.
        techs.aLocationGroup().addObjectToBothSidesOfRelationshipWithKey(local(techs.ec(), admin()), "clients");
        browser.click(techs, "save");
        // The group was created only here with one location and one client, so lastObject() of
        // each relationship is that one member.
        LocationGroup sites = (LocationGroup) rows("LocationGroup", "name = 'Sites'").lastObject();
        assertEquals("North Site", ((Location) sites.locations().lastObject()).locationName());
        assertEquals("admin", ((Tech) sites.clients().lastObject()).userName());
    }

    @Test
    public void departmentWithTechs() {
        Departments departments = (Departments) browser.page("Departments");
        browser.click(departments, "newDepartment");
        DepartmentDetail detail = detail(departments, "DepartmentDetail");
        browser.click(detail, "save");
        assertEquals("You must provide a Department Name.", dialog.message());
        detail.aDepartment().setName("Accounting");
        browser.click(detail, "save");
        DepartmentTechEditor techs = detail(departments, "DepartmentTechEditor");
        browser.click(techs, "addTech");
        // Renders the tech editor before filteredTechs is read; the admin is then picked from that
        // list with an in-memory qualifier.
        TestHost.render(techs);
        techs.selectedTechs.addObjectsFromArray(EOQualifier.filteredArrayWithQualifier(techs.filteredTechs,
                EOQualifier.qualifierWithQualifierFormat("userName = 'admin'", null)));
        browser.click(techs, "save");
        // The join through departments counts 1 only when the admin is linked to Accounting in
        // saved data.
        assertEquals(1, rows("Tech", "userName = 'admin' and departments.name = 'Accounting'").count());
    }

    @Test
    public void departmentGroup() {
        DepartmentGroups groups = (DepartmentGroups) browser.page("DepartmentGroups");
        browser.click(groups, "newDepartmentGroup");
        DepartmentGroupBasics basics = detail(groups, "DepartmentGroupBasics");
        browser.click(basics, "save");
        assertEquals("The Department Group must have a Name.", dialog.message());
        basics.aDepartmentGroup().setGroupName("Back Office");
        browser.click(basics, "save");
        assertEquals("The Department Group was saved successfully.", dialog.message());
        assertEquals(1, rows("DepartmentGroup", "groupName = 'Back Office'").count());
    }

    @Test
    public void prepaidServiceTimeBlocks() {
        Location east = location("East Site");
        AllLocations locations = (AllLocations) browser.page("AllLocations");
        // The list's current location must be East Site in the page's own context before
        // editLocation opens it.
        locations.aLocation = local(locations.ec(), east);
        browser.click(locations, "editLocation");
        ServiceTimeBlocks blocks = detail(locations, "ServiceTimeBlocks");
        browser.click(blocks, "newTimeBlock");
        // Two blocks of 600 and 120 minutes, so totalServiceMinutes must come to 600 + 120 = 720.
        blocks.aServiceTimeBlockToEdit.setTimeOriginal(600);
        browser.click(blocks, "saveAndNew");
        blocks.aServiceTimeBlockToEdit.setTimeOriginal(120);
        browser.click(blocks, "save");
        assertEquals(2, rows("ServiceTimeBlock", "location.locationName = 'East Site'").count());
        assertEquals(720, ((Location) rows("Location", "locationName = 'East Site'").lastObject()).totalServiceMinutes().intValue());
    }

    @Test
    public void newTechCanSignIn() {
        Technicians technicians = (Technicians) browser.page("Technicians");
        browser.click(technicians, "newTech");
        TechBasics basics = detail(technicians, "TechBasics");
        Tech tech = basics.aTechnician();
        tech.setFirstName("Grace");
        tech.setLastName("Hopper");
        tech.setEmail("grace@example.com");
        tech.setUserName("grace");
        tech.setPassword("cobol");
        // The confirmation differs from the password, so the first save must be refused with the
        // mismatch message.
        tech.setPasswordConfirm("fortran");
        browser.click(basics, "save");
        assertEquals("Password and confirmation did not match. Please re-type.", dialog.message());
        tech.setPasswordConfirm("cobol");
        browser.click(basics, "save");
        assertEquals("The Tech was saved successfully.", dialog.message());
        // A new session signs in with the saved credentials; signIn asserts it reaches the
        // Menubar.
        signIn("grace", "cobol");
    }

    @Test
    public void techGroupWithEscalationLevel() {
        TechGroups groups = (TechGroups) browser.page("TechGroups");
        browser.click(groups, "newGroup");
        GroupDetail detail = detail(groups, "GroupDetail");
        detail.aTechGroup().setName("Desktop Support");
        browser.click(detail, "save");
        // Saving with a name but no manager gives the message asking for both.
        assertEquals("You must provide a Group Name and a Group Manager.", dialog.message());
        detail.aTechGroup().setManager(local(detail.ec(), admin()));
        browser.click(detail, "save");
        assertEquals("The Tech Group was saved successfully.", dialog.message());

        GroupTechnicians levels = detail(groups, "GroupTechnicians");
        browser.click(levels, "addTechGroupLevel");
        // The admin becomes the only tech of the new level, and the first level added to a new
        // group is expected to be numbered 1.
        levels.aTechGroupLevelToEdit.addObjectToBothSidesOfRelationshipWithKey(local(levels.ec(), admin()), "techs");
        browser.click(levels, "save");
        TechGroupLevel level = (TechGroupLevel) rows("TechGroupLevel", "techGroup.name = 'Desktop Support'").lastObject();
        assertEquals(1, level.level().intValue());
        assertEquals("admin", ((Tech) level.techs().lastObject()).userName());
        GroupProblems routing = detail(groups, "GroupProblems");
        // Renders the routing panel before filteredProblems is read; its last entry is assigned,
        // leaving one problem type routed to the group.
        TestHost.render(routing);
        browser.click(routing, "addProblem");
        routing.selectedProblemTypes.addObject(routing.filteredProblems.lastObject());
        browser.click(routing, "save");
        assertEquals(1, rows("ProblemType", "techgroup.name = 'Desktop Support'").count());
    }
}
