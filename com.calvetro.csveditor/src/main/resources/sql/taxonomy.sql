-- Schema of the taxonomy database (the DB_TAXONOMY setting): the identifier conversions read
-- gene2accession only. Loaded by db/setup.sh.
CREATE TABLE IF NOT EXISTS gene2accession (tax_id INT, GeneID INT NOT NULL,
  RNA_nucleotide_accession VARCHAR(32) NOT NULL DEFAULT '-', RNA_nucleotide_gi VARCHAR(20) NOT NULL DEFAULT '-',
  protein_accession VARCHAR(32) NOT NULL DEFAULT '-', protein_gi VARCHAR(20) NOT NULL DEFAULT '-',
  genomic_nucleotide_accession VARCHAR(32) NOT NULL DEFAULT '-', genomic_nucleotide_gi VARCHAR(20) NOT NULL DEFAULT '-',
  KEY (GeneID), KEY (protein_accession), KEY (protein_gi), KEY (genomic_nucleotide_accession), KEY (genomic_nucleotide_gi));
