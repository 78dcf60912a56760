#!/bin/bash
# What Maven can't do for an Android app: fetch the AARs in libs.txt, put their classes in target/classes,
# make R and the resource apk with aapt, and remap the Kotlin Android Extensions plugin for kotlin-maven-plugin.
# $1 = local Maven repository.
set -e
T=target L=target/libs A=target/aar
mkdir -p $T/classes
if [ ! -e $L/ok ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    while IFS=: read g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < build-tools/libs.txt
    echo '</dependencies></project>'; } > $T/libs.pom
  mvn -B -q -f $T/libs.pom -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory="$PWD/$L" -Dmdep.prependGroupId
  touch $L/ok
fi
if [ ! -e $A/ok ]; then
  rm -rf $A; mkdir -p $A
  for f in $L/*.aar; do
    d=$A/$(basename $f .aar); unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d $T/classes; done
  done
  for j in $L/androidx.*.jar; do unzip -qo $j -d $T/classes; done
  # aapt v1 rejects three aapt2-only forms in these resources
  find $A -path '*/res/*.xml' -print0 | xargs -0 sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' -e 's|"@id/|"@+id/|g'
  java -cp $(echo $L/org.ow2.*.jar | tr ' ' :) build-tools/Remap.java $L/org.jetbrains.kotlin.kotlin-android-extensions-*.jar $T/kae.jar
  touch $A/ok
fi
S= P=
for d in $A/*/; do
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
rm -rf $T/r
mkdir -p $T/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S --extra-packages ${P#:} -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
