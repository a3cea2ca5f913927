<?xml version="1.0" encoding="UTF-8"?>
<!-- Test stylesheet: each census survey response of a clinical data document as a FHIR-like
     QuestionnaireResponse. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:cd="clinicaldata"
                xmlns="http://hl7.org/fhir">
    <xsl:template match="/cd:ClinicalData">
        <Bundle>
            <xsl:for-each select="patients/patient/censusSurveyResponse">
                <QuestionnaireResponse>
                    <source value="{vendor/vendorName}"/>
                    <authored value="{reportEndDate}"/>
                </QuestionnaireResponse>
            </xsl:for-each>
        </Bundle>
    </xsl:template>
</xsl:stylesheet>
