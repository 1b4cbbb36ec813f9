package com.ralnoro.apps.javaconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job through process(Map), one of the start, then the rules the jobs rest on.
 */
public class JavaConfTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	// ---- jobs
	
	@Test
	public void copyModuleFillsMacroFolders() throws Exception
	{
		write("src/a.txt", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		write("src/list.txt", "a.txt\n"); //$NON-NLS-1$ //$NON-NLS-2$
		String out = tmp.getRoot() + "/out/"; //$NON-NLS-1$
		write("m.props", "$ALL$=" + out + "all\n$LIST$=" + out + "list\n$EMPTY$=" + out + "empty\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		
		// "ALL, LIST,EMPTY" has a space, so macro names must be trimmed. EMPTY has no sourceFiles
		// entry and is expected to end up as an empty folder.
		assertTrue(new CopyModule().process(params(new String[] {
		  "propsFileName", path("m.props"), "sourceDir", path("src"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		  "sourceFiles", "ALL,list.txt", "destDirMacros", "ALL, LIST,EMPTY"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("A", read("out/all/a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(file("out/all/list.txt").exists()); //$NON-NLS-1$
		// list.txt names only a.txt, so the LIST folder gets that file and not list.txt itself.
		assertEquals("A", read("out/list/a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(file("out/list/list.txt").exists()); //$NON-NLS-1$
		// list() is null for a missing folder, so this also requires the folder to exist.
		assertEquals(0, file("out/empty").list().length); //$NON-NLS-1$
	}
	
	@Test
	public void deleteModuleBacksUpOrDeletesWhenMacroMatches() throws Exception
	{
		write("m.props", "$ENV$=prod\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("d/a.txt", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		write("d/b.txt", "B"); //$NON-NLS-1$ //$NON-NLS-2$
		
		assertTrue(new DeleteModule().process(params(new String[] {"propsFileName", path("m.props"), //$NON-NLS-1$ //$NON-NLS-2$
		  "macroName", "$ENV$", "macroVal", "prod", "delDir", path("d"), "delFiles", "a.txt", "backup", "true"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		assertEquals("A", read("d/a.txt.bak")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(file("d/a.txt").exists()); //$NON-NLS-1$
		
		// Without backup the file is removed, leaving only the earlier .bak.
		assertTrue(new DeleteModule().process(params(new String[] {"propsFileName", path("m.props"), //$NON-NLS-1$ //$NON-NLS-2$
		  "macroName", "$ENV$", "macroVal", "prod", "delDir", path("d"), "delFiles", "b.txt"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals("[a.txt.bak]", listing("d")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void parModuleMakesParPerPortlet() throws Exception
	{
		write("portlets/p1/a.txt", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		write("portlets/p1/WEB-INF/portlet.xml", "<p/>"); //$NON-NLS-1$ //$NON-NLS-2$
		write("portlets/p1/WEB-INF/vendor-portlet.xml", "<v/>"); //$NON-NLS-1$ //$NON-NLS-2$
		tmp.newFolder("pars"); //$NON-NLS-1$
		
		assertTrue(new ParModule().process(params(new String[] {
		  "portletsDir", path("portlets"), "parfilesDir", path("pars")}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Expected: portlet.xml sits at the archive root, p1's other files keep their p1/ prefix,
		// and p1/WEB-INF/portlet.xml itself is not stored.
		assertEquals("[p1/WEB-INF/vendor-portlet.xml, p1/a.txt, portlet.xml]", entries("pars/p1.par")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void warModuleMakesWarFromFolder() throws Exception
	{
		write("web/WEB-INF/web.xml", "<web-app/>"); //$NON-NLS-1$ //$NON-NLS-2$
		
		assertTrue(new WarModule().process(params(new String[] {
		  "warfile", path("app.war"), "directory", path("web")}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A manifest entry is expected even though the folder has none.
		assertEquals("[META-INF/MANIFEST.MF, WEB-INF/web.xml]", entries("app.war")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void renameModuleCopiesUnderSubstitutedName() throws Exception
	{
		write("defs", "# names\n$NAME$=copy\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("in.txt", "hello"); //$NON-NLS-1$ //$NON-NLS-2$
		
		assertTrue(new RenameModule().process(params(new String[] {"definitions", path("defs"), //$NON-NLS-1$ //$NON-NLS-2$
		  "source", path("in.txt"), "destination", tmp.getRoot() + "/$NAME$.txt"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals("hello", read("copy.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void substitutionModuleWritesFilesWithTranslatedMacros() throws Exception
	{
		write("defs", "$LOCALE$=fr\n$DIR$=c:\\x\n$I18N_HELLO$=def\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("app.properties.orig", "dir=$DIR$\nmsg=$I18N_HELLO$\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("run.sas.orig", "dir=$DIR$ msg=$I18N_HELLO$\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		assertTrue(new SubstitutionModule().process(params(new String[] {"definitions", path("defs"), //$NON-NLS-1$ //$NON-NLS-2$
		  "files", path("app.properties") + "," + path("run.sas"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		  "localeVar", "$LOCALE$", "bundleName", "javaconftest"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The same c:\x comes out with its backslash doubled in the .properties file but single in
		// the .sas files, and .sas also gets a _utf8 copy. Bonjour is expected from the
		// javaconftest bundle for fr.
		assertEquals("dir=c:\\\\x\nmsg=Bonjour\n", read("app.properties")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("dir=c:\\x msg=Bonjour\n", read("run.sas")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("dir=c:\\x msg=Bonjour\n", read("run_utf8.sas")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	// ---- the start
	
	@Test
	public void mainStartsNamedModuleWithArguments() throws Exception
	{
		write("web/WEB-INF/web.xml", "<web-app/>"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The path holds '=', checking that only the first '=' splits name from value.
		JavaConf.main(new String[] {"WarModule", "warfile=" + path("a=b.war"), "directory=" + path("web")}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("[META-INF/MANIFEST.MF, WEB-INF/web.xml]", entries("a=b.war")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	// ---- rules
	
	@Test
	public void readPropsMergesFilesInOrder() throws Exception
	{
		write("one", "# comment\n\n$A$=1\n$B$=c:\\x\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("two", "$A$=2\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The missing file is skipped, the later file wins for $A$, comments and blank lines add
		// no keys, and backslashes become slashes.
		Properties props = PropReaderUtil.readProps(path("one") + "," + path("missing") + "," + path("two")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(2, props.size());
		assertEquals("2", props.get("$A$")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("c:/x", props.get("$B$")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void substituteReplacesNonOverlappingLeftToRight()
	{
		// Each row is text, search, replacement, expected; both modules must agree. "aaa" gives
		// "Xa" and "$A$A$" gives "VA$" because a replaced match is skipped before searching again;
		// an empty search leaves the text alone.
		String[][] cases = {
		  {"aXbXc", "X", "YY", "aYYbYYc"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		  {"aaa", "aa", "X", "Xa"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		  {"$A$A$", "$A$", "V", "VA$"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		  {"abc", "", "X", "abc"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i=0; i < cases.length; i++)
		{
			assertEquals(cases[i][3], new RenameModule().substitute(cases[i][0], cases[i][1], cases[i][2]));
			assertEquals(cases[i][3], new SubstitutionModule().substitute(cases[i][0], cases[i][1], cases[i][2]));
		}
	}
	
	@Test
	public void substitutionModuleFallsBackToEnglishWithoutLocaleMacro() throws Exception
	{
		write("defs", "$I18N_HELLO$=def\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("a.txt.orig", "$I18N_HELLO$"); //$NON-NLS-1$ //$NON-NLS-2$
		
		assertTrue(new SubstitutionModule().process(params(new String[] {"definitions", path("defs"), //$NON-NLS-1$ //$NON-NLS-2$
		  "files", path("a.txt"), "localeVar", "$LOCALE$", "bundleName", "javaconftest"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Input has no line end, yet the output is expected to end with one.
		assertEquals("Hello\n", read("a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Test
	public void harmlessMistakesAreCaught() throws Exception
	{
		write("defs", "$ENV$=test\n"); //$NON-NLS-1$ //$NON-NLS-2$
		write("d/a.txt", "A"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A missing source file makes the module answer false.
		assertFalse(new RenameModule().process(params(new String[] {"definitions", path("defs"), //$NON-NLS-1$ //$NON-NLS-2$
		  "source", path("nothing.txt"), "destination", path("out.txt")}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A macro value that does not match still counts as success but leaves the file in place.
		assertTrue(new DeleteModule().process(params(new String[] {"propsFileName", path("defs"), //$NON-NLS-1$ //$NON-NLS-2$
		  "macroName", "$ENV$", "macroVal", "prod", "delDir", path("d"), "delFiles", "a.txt"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals("A", read("d/a.txt")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	// ---- helpers
	
	private Map params(String[] namesAndValues)
	{
		Map params = new HashMap();
		// Expects an even count of names and values.
		for (int i=0; i < namesAndValues.length; i += 2)
			params.put(namesAndValues[i], namesAndValues[i+1]);
		return params;
	}
	
	private File file(String name)
	{
		return new File(tmp.getRoot(), name);
	}
	
	private String path(String name)
	{
		return file(name).getPath();
	}
	
	private void write(String name, String text) throws IOException
	{
		// Nested names need their parent folders first.
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), text.getBytes("UTF-8")); //$NON-NLS-1$
	}
	
	private String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8"); //$NON-NLS-1$
	}
	
	private String listing(String name)
	{
		List names = new ArrayList();
		Collections.addAll(names, file(name).list());
		// File.list gives no fixed order, so names are sorted before comparing.
		Collections.sort(names);
		return names.toString();
	}
	
	private String entries(String archive) throws IOException
	{
		List names = new ArrayList();
		ZipFile zip = new ZipFile(file(archive));
		for (Enumeration e = zip.entries(); e.hasMoreElements(); )
			names.add(e.nextElement().toString());
		zip.close();
		// Sorted so the check does not depend on entry order in the archive.
		Collections.sort(names);
		return names.toString();
	}
}
