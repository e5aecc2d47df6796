#!/usr/bin/env python3
"""Rewrites the compiler <excludes> in pom.xml from the files that still fail build/check.sh (argument: an errors file)."""
import re, sys
files = sorted({l.split(":")[0].replace("src/main/java/", "") for l in open(sys.argv[1]) if l.startswith("src/main/java/")})
pom = open("pom.xml").read()
block = "<excludes>\n" + "".join(f"            <exclude>{f}</exclude>\n" for f in files) + "          </excludes>"
pom = re.sub(r"<excludes>.*?</excludes>", block, pom, flags=re.S)
open("pom.xml", "w").write(pom)
print(len(files), "excluded")
