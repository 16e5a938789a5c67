package com.calvetro.csveditor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.e3utils.PreferenceManager;
import com.mysql.jdbc.Driver;

/**
 * The data the annotation, GO and database tests read: signs in as demo on this machine through
 * the user manager (the sign-in stand-in and db/setup.sh's MariaDB), writes a few rows into the
 * pipeline database, GenBank records for the NCBI stand-in and three small maps for the KEGG
 * stand-in (their data folders as stubs/start-all.sh starts them). Ids are 98xxx / EC 9.x (the GO
 * graph 99900xx) so that they meet no other data; each run replaces them (test runs share the
 * database and the stand-ins, so none removes them).
 */
public class AnnotationData {

	public static final File NCBI = new File(System.getProperty("calvetro.ncbi.data", "/tmp/calvetro-stubs/ncbi"));
	public static final File KEGG = new File(System.getProperty("calvetro.kegg.data", "/tmp/calvetro-stubs/kegg"));

	private static final String[] CLEAN = { "DELETE FROM swissprot2go WHERE id LIKE 'GO:98000%'",
			"DELETE FROM swissprot2description WHERE swissprot LIKE '%\\_T98'", "DELETE FROM ec2go WHERE go LIKE 'GO:98000%'",
			"DELETE FROM gi2uniprot WHERE uniprot LIKE 'Q9800%'", "DELETE FROM gene2accession WHERE GeneID = 98001",
			"DELETE FROM gene_info WHERE GeneID = 98001", "DELETE FROM gene2go WHERE GeneID = 98001",
			"DELETE FROM protein2ipr WHERE uniprot LIKE 'Q9800%'", "DELETE FROM goa_uniprot WHERE UniprotKB LIKE 'Q9800%'",
			"DELETE FROM ec2map WHERE ec LIKE 'EC:9.%'", "DELETE FROM ec2kegg WHERE ec LIKE 'EC 9.%'",
			"DELETE FROM kegg_organism WHERE org = 'tsa'", "DELETE FROM kegg_ec2pathway WHERE org = 'tsa'" };

	private static final String[] SEED = {
			"INSERT INTO swissprot2go (swissprot, uniprot_accession, id, ev, term, category) VALUES "
					+ "('ADH_T98', 'Q98001', 'GO:9800001', 'IDA', 'alcohol dehydrogenase activity', 'Function'), "
					+ "('ADH_T98', 'Q98001', 'GO:9800002', 'IEA', 'ethanol oxidation', 'Process'), "
					+ "('HXK_T98', 'Q98002', 'GO:9800003', 'ISS', 'hexokinase activity', 'Function')",
			"INSERT INTO swissprot2description VALUES ('ADH_T98', 'Alcohol dehydrogenase T98'), ('HXK_T98', 'Hexokinase T98')",
			"INSERT INTO ec2go (ecid, ec_desc, go) VALUES ('EC:9.1.1.1', 'GO:alcohol dehydrogenase', 'GO:9800001'), "
					+ "('EC:9.1.1.1', 'GO:alcohol dehydrogenase', 'GO:9800002'), ('EC:9.2.7.1', 'GO:hexokinase', 'GO:9800003')",
			"INSERT INTO gi2uniprot VALUES ('g98001', 'Q98001')",
			"INSERT INTO gene2accession (tax_id, GeneID, protein_accession, protein_gi) VALUES (98765, 98001, 'NP_980001.1', '98001')",
			"INSERT INTO gene_info (tax_id, GeneID, Symbol) VALUES (98765, 98001, 'ADHT')",
			"INSERT INTO gene2go (tax_id, GeneID, GO_ID, Evidence, GO_term, Category) VALUES "
					+ "(98765, 98001, 'GO:9800001', 'IDA', 'alcohol dehydrogenase activity', 'Function')",
			"INSERT INTO protein2ipr (uniprot, interpro, interdesc, fam) VALUES ('Q98001', 'IPR980001', 'ADH domain', 'PF98001')",
			"INSERT INTO goa_uniprot (UniprotKB, GO_ID, Evidence, Aspect, gene_Symbol) VALUES ('Q98001', 'GO:9800001', 'IDA', 'F', 'ADHT')",
			"INSERT INTO ec2map (ec, map, description) VALUES ('EC:9.1.1.1', 'map98010', 'Test glycolysis'), "
					+ "('EC:9.2.7.1', 'map98010', 'Test glycolysis'), ('EC:9.2.7.1', 'map98020', 'Test other pathway'), "
					+ "('EC:9.1.1.1', 'map01100', 'Metabolic pathways')",
			"INSERT INTO ec2kegg (ec, kegg) VALUES ('EC 9.1.1.1', 'map98010;map98020'), ('EC 9.2.7.1', 'map98030')",
			"INSERT INTO kegg_organism VALUES ('tsa', '98765', 'Testus annotatus')",
			"INSERT INTO kegg_ec2pathway VALUES ('tsa', 'EC:9.1.1.1', '98010'), ('tsa', 'EC:9.2.7.1', '98010')" };

	static final String GENBANK = "LOCUS       NP_980001                  8 aa            linear   PRI 01-JAN-2020\n"
			+ "DEFINITION  alcohol dehydrogenase T98.\nACCESSION   NP_980001\nVERSION     NP_980001.1\n"
			+ "ORIGIN      \n        1 mkvlaagi\n//\n"
			+ "LOCUS       NM_980001                 12 bp    mRNA    linear   PRI 01-JAN-2020\n"
			+ "DEFINITION  alcohol dehydrogenase T98, mRNA.\nACCESSION   NM_980001\nVERSION     NM_980001.2\n"
			+ "ORIGIN      \n        1 atgaaagtgc tg\n//\n";

	public static void signInAndSeed() throws Exception {
		signIn();
		run(CLEAN, SEED);
		write(new File(NCBI, "annot98.gb"), GENBANK.getBytes());
		write(new File(KEGG, "pathway.list"), "map98010\tTest glycolysis\nmap98020\tTest other pathway\n".getBytes());
		map("map98010", "rect (5,5) (25,15)\t/dbget-bin/www_bget?K98001+9.1.1.1\nrect (30,5) (50,15)\t/dbget-bin/www_bget?9.2.7.1\n");
		map("map98020", "rect (5,5) (25,15)\t/dbget-bin/www_bget?9.2.7.1\n");
		map("map98030", "");
	}

	/** Signs in as demo on this machine, which stores the pipeline database's settings. */
	public static void signIn() throws Exception {
		for (String[] property : new String[][] { { "calvetro.signin.url", "http://localhost:18081" },
				{ "calvetro.ncbi.url", "http://localhost:18082" }, { "calvetro.kegg.url", "http://localhost:18083" } })
			if (System.getProperty(property[0]) == null)
				System.setProperty(property[0], property[1]);
		UserLoginInfo login = new UserLoginInfo();
		login.setHostInfo(new RemoteServerInfo("localhost", "localhost", 80, 2222, 21));
		login.setUserName("demo");
		login.setPassword("demo-password");
		login.setEmailAddress("demo@example.org");
		assertTrue(new LocalUserManager().setLogin(login));
	}

	/**
	 * Signs in and writes a small Gene Ontology graph of biological process terms: GO:9990001 (the
	 * root, level 0) above GO:9990002 and GO:9990003 (level 1), both above GO:9990004 (level 2).
	 */
	public static void writeGoGraph() throws Exception {
		signIn();
		run(new String[] { "DELETE FROM graph_path WHERE term2_id BETWEEN 9990001 AND 9990004",
				"REPLACE INTO term VALUES (9990001, 'stats root', 'biological_process', 'GO:9990001', 0), "
						+ "(9990002, 'stats branch A', 'biological_process', 'GO:9990002', 0), "
						+ "(9990003, 'stats branch B', 'biological_process', 'GO:9990003', 0), "
						+ "(9990004, 'stats leaf', 'biological_process', 'GO:9990004', 0)",
				"INSERT INTO graph_path VALUES (9990001, 9990002, 1, 1, 1), (9990001, 9990003, 1, 1, 1), "
						+ "(9990002, 9990004, 1, 1, 1), (9990003, 9990004, 1, 1, 1), (9990001, 9990004, 1, 2, 2)",
				"REPLACE INTO go_depth VALUES ('GO:9990001', 0), ('GO:9990002', 1), ('GO:9990003', 1), ('GO:9990004', 2)" });
	}

	/**
	 * Writes the file whole at once (a stand-in may read it meanwhile, as other test runs write
	 * the same data).
	 */
	private static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		Path part = Files.createTempFile(file.getParentFile().toPath(), ".", ".part");
		Files.write(part, data);
		Files.move(part, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** A white 60x20 map with the given boxes. */
	private static void map(String mapId, String conf) throws Exception {
		ImageData image = new ImageData(60, 20, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 60; x++)
				image.setPixel(x, y, 0xFFFFFF);
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image };
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		loader.save(png, SWT.IMAGE_PNG);
		write(new File(KEGG, mapId + ".png"), png.toByteArray());
		write(new File(KEGG, mapId + ".conf"), conf.getBytes());
	}

	/** The colour of a pixel of a PNG file. */
	public static RGB pixel(File png, int x, int y) {
		ImageData image = new ImageLoader().load(png.getPath())[0];
		return image.palette.getRGB(image.getPixel(x, y));
	}

	/** Runs the groups of statements in one transaction, so that other test runs see the rows throughout. */
	public static void run(String[]... statements) throws Exception {
		PreferenceManager prefs = PreferenceManager.getInstance();
		Properties account = new Properties();
		account.put("user", prefs.get("DB_USER", ""));
		account.put("password", prefs.get("DB_PASS", ""));
		try (Connection connection = new Driver().connect("jdbc:mysql://localhost/" + prefs.get("DB_PIPELINE", ""), account);
				Statement statement = connection.createStatement()) {
			connection.setAutoCommit(false);
			for (String[] group : statements)
				for (String sql : group)
					statement.executeUpdate(sql);
			connection.commit();
		}
	}
}
