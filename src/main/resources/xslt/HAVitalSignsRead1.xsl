<?xml version="1.0" encoding="UTF-8"?>
<!-- The FHIR form of an HAVitalSignsRead1 response: a searchset Bundle with one vital-signs
     Observation per patient-entered vital sign; qualifiers become notes, the supplemental
     oxygen's flow rate and concentration components (LOINC inhaled oxygen flow rate, concentration). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:cd="clinicaldata"
                xmlns="http://hl7.org/fhir" exclude-result-prefixes="cd">
    <xsl:template match="/cd:ClinicalData">
        <Bundle>
            <type value="searchset"/>
            <xsl:variable name="records" select="patients/patient/patientEnteredVitalSigns/patientEnteredVitalSign"/>
            <total value="{count($records)}"/>
            <xsl:for-each select="$records">
                <xsl:variable name="observation" select="vitalSignObservationEvent/vitalSignObservation"/>
                <xsl:variable name="time" select="vitalSignObservationEvent/observationTime/literal"/>
                <entry>
                    <resource>
                        <Observation>
                            <id value="{recordIdentifier/identity}"/>
                            <status value="final"/>
                            <category>
                                <coding>
                                    <system value="http://terminology.hl7.org/CodeSystem/observation-category"/>
                                    <code value="vital-signs"/>
                                </coding>
                            </category>
                            <code><text value="{$observation/type}"/></code>
                            <subject>
                                <identifier>
                                    <system value="urn:va:facility:{patient/identifier/assigningFacility}"/>
                                    <value value="{patient/identifier/identity}"/>
                                </identifier>
                            </subject>
                            <effectiveDateTime value="{concat(substring($time, 1, 4), '-', substring($time, 5, 2), '-', substring($time, 7, 2),
                                    if (string-length($time) ge 12) then concat('T', substring($time, 9, 2), ':', substring($time, 11, 2), ':', if (string-length($time) ge 14) then substring($time, 13, 2) else '00') else '')}"/>
                            <xsl:choose>
                                <xsl:when test="$observation/units">
                                    <valueQuantity>
                                        <value value="{$observation/value}"/>
                                        <unit value="{$observation/units}"/>
                                    </valueQuantity>
                                </xsl:when>
                                <xsl:otherwise><valueString value="{$observation/value}"/></xsl:otherwise>
                            </xsl:choose>
                            <xsl:for-each select="$observation/qualifiers/qualifier">
                                <note><text value="{.}"/></note>
                            </xsl:for-each>
                            <xsl:for-each select="$observation/supplementalOxygen/(flowRate, concentration)">
                                <component>
                                    <code><coding><system value="http://loinc.org"/><code value="{if (self::flowRate) then '3151-8' else '3150-0'}"/></coding></code>
                                    <valueQuantity><value value="{.}"/><unit value="{if (self::flowRate) then 'L/min' else '%'}"/></valueQuantity>
                                </component>
                            </xsl:for-each>
                        </Observation>
                    </resource>
                </entry>
            </xsl:for-each>
        </Bundle>
    </xsl:template>
</xsl:stylesheet>
