-- Schema of the pipeline database (the DB_PIPELINE setting): the tables and columns that the
-- program's queries read, named as the queries spell them. Loaded by db/setup.sh.
-- NCBI gene files
CREATE TABLE IF NOT EXISTS gene2accession (tax_id INT, GeneID INT NOT NULL,
  RNA_nucleotide_accession VARCHAR(32) NOT NULL DEFAULT '-', RNA_nucleotide_gi VARCHAR(20) NOT NULL DEFAULT '-',
  protein_accession VARCHAR(32) NOT NULL DEFAULT '-', protein_gi VARCHAR(20) NOT NULL DEFAULT '-',
  genomic_nucleotide_accession VARCHAR(32) NOT NULL DEFAULT '-', genomic_nucleotide_gi VARCHAR(20) NOT NULL DEFAULT '-',
  KEY (GeneID), KEY (RNA_nucleotide_accession), KEY (RNA_nucleotide_gi), KEY (protein_accession), KEY (protein_gi),
  KEY (genomic_nucleotide_accession), KEY (genomic_nucleotide_gi));
CREATE TABLE IF NOT EXISTS gene2go (tax_id INT, GeneID INT NOT NULL, GO_ID VARCHAR(12) NOT NULL, Evidence VARCHAR(4),
  GO_term VARCHAR(255), Category VARCHAR(16), KEY (GeneID), KEY (GO_ID));
CREATE TABLE IF NOT EXISTS gene_info (tax_id INT, GeneID INT NOT NULL PRIMARY KEY, Symbol VARCHAR(64), KEY (Symbol));
-- enzymes: ecid 'EC:1.1.1.1', ec_desc 'GO:term name', go 'GO:0004022'; ec2kegg.kegg a ';'-separated map list
CREATE TABLE IF NOT EXISTS ec2go (ecid VARCHAR(24) NOT NULL, ec_desc VARCHAR(255), go VARCHAR(12) NOT NULL,
  KEY (go), KEY (ecid));
CREATE TABLE IF NOT EXISTS ec2map (ec VARCHAR(24) NOT NULL, map VARCHAR(16) NOT NULL, description VARCHAR(255), KEY (ec));
CREATE TABLE IF NOT EXISTS ec2kegg (ec VARCHAR(24) NOT NULL, kegg TEXT, name VARCHAR(255), KEY (ec));
-- UniProt, GOA and InterPro (gi2uniprot.gi is 'g'-prefixed)
CREATE TABLE IF NOT EXISTS gi2uniprot (gi VARCHAR(20) NOT NULL, uniprot VARCHAR(16) NOT NULL, KEY (gi), KEY (uniprot));
CREATE TABLE IF NOT EXISTS protein2ipr (uniprot VARCHAR(16) NOT NULL, interpro VARCHAR(12) NOT NULL,
  interdesc VARCHAR(255), fam VARCHAR(40), KEY (interpro), KEY (uniprot));
CREATE TABLE IF NOT EXISTS goa_uniprot (UniprotKB VARCHAR(16) NOT NULL, GO_ID VARCHAR(12) NOT NULL, Evidence VARCHAR(4),
  Aspect CHAR(1), gene_Symbol VARCHAR(64), Taxon_ID VARCHAR(32), asignedby VARCHAR(64), KEY (UniprotKB), KEY (GO_ID));
CREATE TABLE IF NOT EXISTS swissprot2go (swissprot VARCHAR(32), uniprot_accession VARCHAR(16), id VARCHAR(12),
  ev VARCHAR(4), term VARCHAR(255), category VARCHAR(16), interpro TEXT, KEY (swissprot), KEY (uniprot_accession));
CREATE TABLE IF NOT EXISTS gi2go (gi VARCHAR(20), go VARCHAR(12), KEY (gi));
CREATE TABLE IF NOT EXISTS gogi (gi VARCHAR(20), go VARCHAR(12), KEY (gi));
CREATE TABLE IF NOT EXISTS gofunction (go VARCHAR(12), term VARCHAR(255), function VARCHAR(16), KEY (go));
CREATE TABLE IF NOT EXISTS idmapping (uniprotkb_accession VARCHAR(16), UniprotKB_ID VARCHAR(32), NCBI_GI_number TEXT,
  GO TEXT, EntrezGene TEXT, RefSeq TEXT, EMBL_GenBank_DDBJ TEXT, EMBL_protein_id TEXT, NCBI_taxonomy VARCHAR(32),
  KEY (uniprotkb_accession));
CREATE TABLE IF NOT EXISTS species (ncbi_taxa_id VARCHAR(16), genus VARCHAR(64), species VARCHAR(128), KEY (ncbi_taxa_id));
-- Gene Ontology graph
CREATE TABLE IF NOT EXISTS term (id INT PRIMARY KEY, name VARCHAR(255), term_type VARCHAR(55), acc VARCHAR(32),
  is_obsolete INT, KEY (acc), KEY (name));
CREATE TABLE IF NOT EXISTS graph_path (term1_id INT, term2_id INT, relationship_type_id INT, distance INT,
  relation_distance INT, KEY (term1_id), KEY (term2_id));
CREATE TABLE IF NOT EXISTS go_depth (acc VARCHAR(32) PRIMARY KEY, distance INT);
-- GO by hit description (GproApiRequest); KEGG organisms and their maps per enzyme (metabolic species filter)
CREATE TABLE IF NOT EXISTS swissprot2description (swissprot VARCHAR(32) NOT NULL, description VARCHAR(255) NOT NULL,
  KEY (description), KEY (swissprot));
CREATE TABLE IF NOT EXISTS kegg_organism (org VARCHAR(8) NOT NULL PRIMARY KEY, ncbi_taxa_id VARCHAR(16), name VARCHAR(255),
  KEY (name));
CREATE TABLE IF NOT EXISTS kegg_ec2pathway (org VARCHAR(8) NOT NULL, ec VARCHAR(24) NOT NULL, pathway VARCHAR(8) NOT NULL,
  KEY (org));
